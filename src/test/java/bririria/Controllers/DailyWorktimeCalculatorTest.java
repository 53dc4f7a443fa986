package bririria.Controllers;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.BeforeClass;
import org.junit.Test;

import bririria.Models.CalculationInterval;
import bririria.Models.DailyTotals;
import bririria.Models.DayHolder;
import bririria.Models.Event;
import bririria.Models.GroupSettings;
import bririria.testsupport.TestSupport;

/**
 * Night shifts over a weekend or legal-holiday midnight and out time counted as work, on one day
 * without timetable. Night 22:00-06:00; pieces go to: normal overtime and weekend day time to
 * overtime 1, normal night to night, weekend night to overtime 2, holiday time to holiday.
 */
public class DailyWorktimeCalculatorTest {

    @BeforeClass
    public static void holidays() throws Exception {
        TestSupport.clear("holidays", "reports_stack");
        TestSupport.sql("INSERT INTO holidays (global, `from`, `to`, type, hour) VALUES (1, '2024-12-25', '2024-12-26', 'Sl', 8)",
                "INSERT INTO reports_stack (id, periodStart, periodEnd) VALUES (1, 0, 0)");
    }

    private static DailyTotals day(int inOutOffset, int outTimeAsWork, String date, String... inOut) {
        return day(inOutOffset, 0, outTimeAsWork, date, inOut);
    }

    private static DailyTotals day(int inOutOffset, int countLates, int outTimeAsWork, String date, String... inOut) {
        ReportGenerator rg = new ReportGenerator(1);
        rg.setGroupSettings(new GroupSettings(inOutOffset, 0, 30, 12, 4, 8, 0, 4, 0, 5, 0, 0, 0, countLates, 0, outTimeAsWork, 0,
                3, 2, 2, 3, 3, 4, 4, 5, 5, 5, 5, 1320, 360, 0, 0, 0));
        List<CalculationInterval> intervals = new ArrayList<>();
        for (int i = 0; i < inOut.length; i += 2) {
            intervals.add(new CalculationInterval(rg, new Event(1, 0, DateTime.parse(inOut[i]), 0, 1), new Event(0, 0, DateTime.parse(inOut[i + 1]), 0, 1)));
        }
        DateTime d = DateTime.parse(date);
        return new DailyWorktimeCalculator(rg, d, new DayHolder(d), intervals, null, false).getTotals().getTotals();
    }

    /** normal, night, overtime 1, overtime 2, holiday minutes */
    private static String buckets(DailyTotals t) {
        return t.getOreNormale() + " " + t.getOreNoapte() + " " + t.getOreSuplimentare1() + " " + t.getOreSuplimentare2() + " " + t.getOreSarbatori();
    }

    @Test
    public void nightsAcrossAWeekendOrHolidayMidnightKeepBothParts() {
        // Sat 22:00 - Sun 06:00: 120 + 360 weekend night minutes
        assertEquals("0 0 0 480 0", buckets(day(0, 0, "2024-03-09", "2024-03-09T22:00", "2024-03-10T06:00")));
        // Wed 25 - Thu 26 December, both legal holidays
        assertEquals("0 0 0 0 480", buckets(day(0, 0, "2024-12-25", "2024-12-25T22:00", "2024-12-26T06:00")));
    }

    @Test
    public void aStartAtNightStartHasNoDayMinutes() {
        // Sun 22:00 - Mon 06:00: 120 weekend night, 360 normal night, no weekend day minutes
        assertEquals("0 360 0 120 0", buckets(day(0, 0, "2024-03-10", "2024-03-10T22:00", "2024-03-11T06:00")));
    }

    @Test
    public void outTimeAsWorkTakesTheOutTimeFromTotalInOnce() {
        DailyTotals t = day(5, 1, "2024-03-05", "2024-03-05T08:00", "2024-03-05T12:00", "2024-03-05T13:00", "2024-03-05T17:00");
        assertEquals(540, t.getTotalWorked());
        assertEquals(80, t.getTotalOut());
        assertEquals(460, t.getTotalIn());
    }

    @Test
    public void withoutTimetableOnlyAWeekdayRequiresTheNormalWorktime() {
        // 2 of 8 hours worked: 360 minutes missing on Tuesday, none on Saturday
        assertEquals(360, day(0, 1, 0, "2024-03-05", "2024-03-05T08:00", "2024-03-05T10:00").getOreLipsa());
        assertEquals(0, day(0, 1, 0, "2024-03-09", "2024-03-09T08:00", "2024-03-09T10:00").getOreLipsa());
    }
}
