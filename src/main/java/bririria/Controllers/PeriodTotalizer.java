/*
 * Turns each day's minute totals into whole-hour values for a report and carries leftover minutes
 * from one call to the next. Each add call loads the day's totals and offsets missing time against
 * overtime. It then moves small buckets into larger ones, adds the rests kept from the previous
 * call, rounds every bucket and stores the new rests. The minute buckets, the rests and
 * totalRounded are instance state shared by all steps. Each call uses the rests left by the one
 * before, so the order of calls decides where carried minutes land.
 */
package bririria.Controllers;

import java.util.Arrays;

import svt.PassPro.helpers.NumberHelpers;

import bririria.Models.DailyTotals;
import bririria.Models.DayHolder;
import bririria.Models.RoundedValues;
import bririria.Models.TimeTable;

public class PeriodTotalizer {

    /**
     * Working minute buckets for the day being processed; initCalculationVariables reloads them
     * from the day's totals on each add, and the compensate and normalize steps shift minutes
     * between them before rounding.
     */
    private long normalizedNormalHours = 0;
    private long normalizedOvertime1 = 0;
    private long normalizedOvertime2 = 0;
    private long normalizedNightHours = 0;
    private long normalizedLegalHoliday = 0;
    private long normalizedMissingHours = 0;
    /**
     * Sum of the worked buckets in minutes; missing minutes are not part of it.
     */
    private long dayTotal = 0;
    /**
     * Hours gained in the current add: addRestsToCalculationVariables sets it from NumberHelpers
     * applied to the whole-hour change that the carried rests cause, and each overtime or legal
     * holiday round-up adds one. While it is non-zero, no bucket is rounded up.
     */
    private long totalRounded = 0;

    /**
     * Leftover minutes from the previous add. They join the matching bucket on the next add and
     * are then cleared. A worked rest is stored only when its remainder reaches
     * colectivaNormalRoundLimit and is not rounded up; restMissing is stored when the remainder
     * exceeds the late offset.
     */
    private int restNormal;
    private int restOvertime1;
    private int restOvertime2;
    private int restNight;
    private int restLegalHoliday;
    private int restMissing;

    private ReportGenerator reportGenerator = null;

    /**
     * Normal worktime of the day in progress, used as the upper bound when deciding whether normal
     * or night time can absorb small buckets.
     */
    private int currentDayNormalWorktime = 0;
    private final boolean shouldRoundMinutesInColectiva;
    private final int colectivaNormalRoundLimit; // numar minim de minute pentru a putea fi adunat la orele rotunjite
    private final int colectivaOvertimeCalcMin;

    /**
     * Group settings are read once here, so this instance does not see later changes to them.
     */
    public PeriodTotalizer(ReportGenerator generator) {
        reportGenerator = generator;

        restNormal = 0;
        restOvertime1 = 0;
        restOvertime2 = 0;
        restNight = 0;
        restLegalHoliday = 0;
        restMissing = 0;
        totalRounded = 0;

        clearCalculationVariables();

        shouldRoundMinutesInColectiva = reportGenerator.getGroupSettings().shouldRoundMinutesInColectiva();
        colectivaNormalRoundLimit = reportGenerator.getGroupSettings().getOvertime_offset();
        colectivaOvertimeCalcMin = reportGenerator.getGroupSettings().getOvertimeMinimumCalculableRest();
    }

    private void clearCalculationVariables() {
        this.normalizedNormalHours = 0;
        this.normalizedOvertime1 = 0;
        this.normalizedOvertime2 = 0;
        this.normalizedNightHours = 0;
        this.normalizedLegalHoliday = 0;
        this.normalizedMissingHours = 0;
        this.dayTotal = 0;
    }

    private void clearRests() {
        restNormal = 0;
        restOvertime1 = 0;
        restOvertime2 = 0;
        restNight = 0;
        restLegalHoliday = 0;
        restMissing = 0;
    }

    /**
     * Rests from the previous add are not included here; they join later in
     * addRestsToCalculationVariables.
     */
    private void initCalculationVariables(DailyTotals dt) {
        clearCalculationVariables();

        this.normalizedNormalHours = dt.getOreNormale();
        this.normalizedOvertime1 = dt.getOreSuplimentare1();
        this.normalizedOvertime2 = dt.getOreSuplimentare2();
        this.normalizedNightHours = dt.getOreNoapte();
        this.normalizedLegalHoliday = dt.getOreSarbatori();
        this.normalizedMissingHours = dt.getOreLipsa();

        this.dayTotal = normalizedNormalHours + normalizedNightHours + normalizedOvertime1 + normalizedOvertime2 + normalizedLegalHoliday;
    }

    /**
     * Runs after normalization, so carried minutes are never moved between buckets. oldTotal keeps
     * the day's sum without rests, so only the hour change they cause reaches totalRounded, e.g.
     * 470 plus a 40-minute rest gives 510 and the hours go from 7 to 8.
     */
    private void addRestsToCalculationVariables() {
        normalizedNormalHours += restNormal;
        normalizedOvertime1 += restOvertime1;
        normalizedOvertime2 += restOvertime2;
        normalizedNightHours += restNight;
        normalizedLegalHoliday += restLegalHoliday;
        normalizedMissingHours += restMissing;
        long oldTotal = dayTotal;
        this.dayTotal = normalizedNormalHours + normalizedNightHours + normalizedOvertime1 + normalizedOvertime2 + normalizedLegalHoliday;
        totalRounded = NumberHelpers.normalize_value_on_min(getHoursFromMinutes(dayTotal) - getHoursFromMinutes(oldTotal));

        // Cleared here so the rounding steps that follow can store only this day's leftovers.
        clearRests();
    }

    /**
     * When the group setting allows it, missing minutes are taken from overtime 1 first, then
     * overtime 2. Example: missing 50, overtime1 30 and overtime2 40 give overtime1 0, overtime2
     * 20 and missing 0; any part neither overtime covers stays missing.
     */
    private void compansateMissingHours() {
        if (normalizedMissingHours > 0 && reportGenerator.getGroupSettings().is_overtimeCompansateLates()) {
            long missing = normalizedMissingHours;
            if (normalizedOvertime1 > missing) {
                normalizedOvertime1 -= missing;
                missing = 0;
            } else {
                missing -= normalizedOvertime1;
                normalizedOvertime1 = 0;
                if (normalizedOvertime2 > missing) {
                    normalizedOvertime2 -= missing;
                    missing = 0;
                } else {
                    missing -= normalizedOvertime2;
                    normalizedOvertime2 = 0;
                }
            }
            normalizedMissingHours = missing;
        }
    }

    /**
     * The order matters: each step reads buckets that earlier steps may already have changed.
     */
    private void normalizeCalculationVariables() {
        normalizeNormalHours();
        normalizeNightHours();
        normalizeOvertime1();
        normalizeOvertime2();
        normalizeLegalHolidays();
        normalizeMissingHours();
    }

    /**
     * The steps run in this order: compensate, normalize, add carried rests, round. Rests stored
     * while rounding wait for the next call.
     */
    public RoundedValues add(DayHolder dayData) {
        initCalculationVariables(dayData.getTotals());

        TimeTable timeTable = dayData.getTimeTable();
        // Without a timetable, the group's default normal worktime is used.
        currentDayNormalWorktime = timeTable == null ? reportGenerator.getGroupSettings().getNormalWorktime() : timeTable.getDuration();

        compansateMissingHours();

        normalizeCalculationVariables();

        addRestsToCalculationVariables();

        RoundedValues rv = new RoundedValues();

        // Normal and night round first and do not raise totalRounded, so both can round up. The
        // first overtime or legal holiday bucket that rounds up sets totalRounded, and the later
        // ones keep their remainder as a rest.
        rv.setRoundedNormal(calculateRoundedNormalHours());
        rv.setRoundedNight(calculateRoundedNightHours());
        rv.setRoundedOvertime1(calculateRoundedOvertime1Hours());
        rv.setRoundedOvertime2(calculateRoundedOvertime2Hours());
        rv.setRoundedLegalHolidays(calculateRoundedLHHours());
        rv.setRoundedCount((int) totalRounded);
        // Delegation minutes are cut to whole hours and no rest is kept for them.
        rv.setRoundedDelegations(getHoursFromMinutes(dayData.getTotalDelegations()));
        rv.setRoundedMissing(getHoursFromMinutes(normalizedMissingHours));

        // Rest
        if (getRemainingMinutes(normalizedMissingHours) > reportGenerator.getGroupSettings().getLateOffset()) {
            restMissing = getRemainingMinutes(normalizedMissingHours);
        }

        // Each holiday duration is cast to int and passed as is with its type.
        dayData.getHolidays().stream().forEach((h) -> {
            rv.addHoliday(h.getType(), (int) h.getDuration());
        });

        return rv;
    }

    /**
     * Follows the same rule as calculateRoundedOvertime1Hours.
     */
    private int calculateRoundedLHHours() {
        int retVal;
        retVal = getHoursFromMinutes(normalizedLegalHoliday);
        long checkingValue = getRemainingMinutes(normalizedLegalHoliday);
        if (checkingValue > 0 && checkingValue >= colectivaNormalRoundLimit) {
            if (shouldRoundMinutesInColectiva && shouldRoundByTotalWorked()) {
                retVal++;
                totalRounded++;
            } else {
                restLegalHoliday = getRemainingMinutes(normalizedLegalHoliday);
            }
        }
        return retVal;
    }

    private int calculateRoundedOvertime2Hours() {
        int retVal;
        retVal = getHoursFromMinutes(normalizedOvertime2);
        long checkingValue = getRemainingMinutes(normalizedOvertime2);
        if (checkingValue > 0 && checkingValue >= colectivaNormalRoundLimit) {
            if (shouldRoundMinutesInColectiva && shouldRoundByTotalWorked()) {
                retVal++;
                totalRounded++;
            } else {
                restOvertime2 = getRemainingMinutes(normalizedOvertime2);
            }
        }
        return retVal;
    }

    /**
     * With a limit of 30, 515 minutes give 8 hours and a remainder of 35. That becomes 9 when
     * rounding is on and nothing has been rounded yet; otherwise the result is 8 with a 35-minute
     * rest. A remainder under the limit, say 20, is dropped.
     */
    private int calculateRoundedOvertime1Hours() {
        int retVal;
        retVal = getHoursFromMinutes(normalizedOvertime1);
        long checkingValue = getRemainingMinutes(normalizedOvertime1);
        if (checkingValue > 0 && checkingValue >= colectivaNormalRoundLimit) {
            if (shouldRoundMinutesInColectiva && shouldRoundByTotalWorked()) {
                retVal++;
                totalRounded++;
            } else {
                restOvertime1 = getRemainingMinutes(normalizedOvertime1);
            }
        }
        return retVal;
    }

    /**
     * Unlike the overtime methods, rounding night up does not count toward totalRounded.
     */
    private int calculateRoundedNightHours() {
        int retVal;
        retVal = getHoursFromMinutes(normalizedNightHours);
        if (getRemainingMinutes(normalizedNightHours) > 0 && getRemainingMinutes(normalizedNightHours) >= colectivaNormalRoundLimit) {
            if (!shouldRoundMinutesInColectiva || !shouldRoundByTotalWorked()) {
                restNight = getRemainingMinutes(normalizedNightHours);
            } else {
                retVal++;
            }
        }
        return retVal;
    }

    private int calculateRoundedNormalHours() {
        int retVal;
        retVal = getHoursFromMinutes(normalizedNormalHours);
        if (getRemainingMinutes(normalizedNormalHours) > 0 && getRemainingMinutes(normalizedNormalHours) >= colectivaNormalRoundLimit) {
            if (!shouldRoundMinutesInColectiva || !shouldRoundByTotalWorked()) {
                restNormal = getRemainingMinutes(normalizedNormalHours);
            } else {
                retVal++;
            }
        }
        return retVal;
    }

    /**
     * True only while no hour has been rounded in the current add, which limits overtime and legal
     * holiday round-ups to one bucket per day.
     */
    private boolean shouldRoundByTotalWorked() {
        return totalRounded == 0;
    }

    /**
     * floorMod keeps the result in 0..59 even for negative input, e.g. -30 gives 30 while
     * getHoursFromMinutes returns -1.
     */
    public int getRemainingMinutes(long minutes) {
        return Math.floorMod(minutes, 60);
    }

    public int getHoursFromMinutes(long minutes) {
        return (int) Math.floorDiv(minutes, 60);
    }

    /**
     * Example: 135 minutes give "02:15".
     */
    public String timeToString(long minutes) {
        return String.format("%02d:%02d", getHoursFromMinutes(minutes), getRemainingMinutes(minutes));
    }

    private void normalizeNormalHours() {
        // Normal time below the limit moves into night time when night lies strictly between the
        // limit and the day's normal worktime. Otherwise it goes to the largest overtime, and
        // stays normal when no overtime has minutes. This runs before normalizeNightHours, so
        // moved minutes are checked again there.
        if (normalizedNormalHours < colectivaNormalRoundLimit) {
            if (normalizedNightHours > colectivaNormalRoundLimit && normalizedNightHours < currentDayNormalWorktime) {
                normalizedNightHours += normalizedNormalHours;
                normalizedNormalHours = 0L;
            } else if (addNormalizedValueToOvertimes(normalizedNormalHours)) {
                normalizedNormalHours = 0L;
            }
        }
    }

    /**
     * Night under the limit goes into normal when normal lies strictly between the limit and the
     * day's worktime, otherwise to the largest overtime; night is then set to zero on both paths.
     */
    private void normalizeNightHours() {
        if (normalizedNightHours < colectivaNormalRoundLimit) {
            if (normalizedNormalHours > colectivaNormalRoundLimit && normalizedNormalHours < currentDayNormalWorktime) {
                normalizedNormalHours += normalizedNightHours;
            } else {
                addNormalizedValueToOvertimes(normalizedNightHours);
            }
            normalizedNightHours = 0L;
        }
    }

    /**
     * Overtime 1 under the minimum calculable amount goes to normal when normal is in range, else
     * to night when night is in range, else to another overtime bucket.
     */
    private void normalizeOvertime1() {
        if (normalizedOvertime1 < colectivaOvertimeCalcMin) {
            if (normalizedNormalHours > colectivaNormalRoundLimit && normalizedNormalHours < currentDayNormalWorktime) {
                normalizedNormalHours += normalizedOvertime1;
                normalizedOvertime1 = 0;
            } else if (normalizedNightHours > colectivaNormalRoundLimit && normalizedNightHours < currentDayNormalWorktime) {
                normalizedNightHours += normalizedOvertime1;
                normalizedOvertime1 = 0;
            } else {
                // Zeroed before the transfer so this bucket cannot be picked as the largest and
                // receive its own minutes.
                long temp = normalizedOvertime1;
                normalizedOvertime1 = 0;
                addNormalizedValueToOvertimes(temp);
            }
        }
    }

    /**
     * Same transfer rules as normalizeOvertime1, applied once overtime 1 has settled, so minutes
     * moved there are already counted.
     */
    private void normalizeOvertime2() {
        if (normalizedOvertime2 < colectivaOvertimeCalcMin) {
            if (normalizedNormalHours > colectivaNormalRoundLimit && normalizedNormalHours < currentDayNormalWorktime) {
                normalizedNormalHours += normalizedOvertime2;
                normalizedOvertime2 = 0;
            } else if (normalizedNightHours > colectivaNormalRoundLimit && normalizedNightHours < currentDayNormalWorktime) {
                normalizedNightHours += normalizedOvertime2;
                normalizedOvertime2 = 0;
            } else {
                long temp = normalizedOvertime2;
                normalizedOvertime2 = 0;
                addNormalizedValueToOvertimes(temp);
            }
        }
    }

    /**
     * Same transfer rules again for legal holiday time, run after both overtime buckets.
     */
    private void normalizeLegalHolidays() {
        if (normalizedLegalHoliday < colectivaOvertimeCalcMin) {
            if (normalizedNormalHours > colectivaNormalRoundLimit && normalizedNormalHours < currentDayNormalWorktime) {
                normalizedNormalHours += normalizedLegalHoliday;
                normalizedLegalHoliday = 0;
            } else if (normalizedNightHours > colectivaNormalRoundLimit && normalizedNightHours < currentDayNormalWorktime) {
                normalizedNightHours += normalizedLegalHoliday;
                normalizedLegalHoliday = 0;
            } else {
                long temp = normalizedLegalHoliday;
                normalizedLegalHoliday = 0;
                addNormalizedValueToOvertimes(temp);
            }
        }
    }

    /**
     * Missing time under the late offset is dropped for the day.
     */
    private void normalizeMissingHours() {
        if (normalizedMissingHours < reportGenerator.getGroupSettings().getLateOffset()) {
            normalizedMissingHours = 0;
        }
    }

    /**
     * Adds value to the largest of overtime1, overtime2 and legal holiday; on a tie overtime1
     * wins, then overtime2. It returns false and adds nothing when all three are zero or less.
     * Example: 90, 120 and 0 with value 20 make overtime2 140.
     */
    private boolean addNormalizedValueToOvertimes(long value) {

        long[] overtimes = {normalizedOvertime1, normalizedOvertime2, normalizedLegalHoliday};
        Arrays.sort(overtimes);
        int max = (int) overtimes[2];
        if (max > 0) {
            if (max == normalizedOvertime1) {
                normalizedOvertime1 += value;
                return true;
            } else if (max == normalizedOvertime2) {
                normalizedOvertime2 += value;
                return true;
            } else if (max == normalizedLegalHoliday) {
                normalizedLegalHoliday += value;
                return true;
            }
        }
        return false;
    }

    /**
     * The rest getters return the leftovers stored by the last add, before the next add uses them.
     */
    public int getRestNormal() {
        return restNormal;
    }

    public int getRestOvertime1() {
        return restOvertime1;
    }

    public int getRestOvertime2() {
        return restOvertime2;
    }

    public int getRestNight() {
        return restNight;
    }

    public int getRestLegalHoliday() {
        return restLegalHoliday;
    }

    public int getRestMissing() {
        return restMissing;
    }

}
