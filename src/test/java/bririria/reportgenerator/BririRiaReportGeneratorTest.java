/*
 * Seeds workers, groups, timetables, events, absences and eight reports_stack rows once for the
 * class. Each test then starts BririRiaReportGenerator's main in a new JVM, with report ids as its
 * argument. The results are read back from four tables. reports_stack gives completion, status and
 * error, and reports_info gives minutes per worker and day. reports_rounded_values gives hours,
 * and reports_events shows which day each event counted on. Reports 1 to 4 cover the first week
 * and 5 to 8 the second. The rows helper compares each result row as its columns joined with
 * spaces.
 */
package bririria.reportgenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.Test;

import bririria.testsupport.TestSupport;

/**
 * Runs the generator as a user does, in its own JVM from a folder holding config.ini (or from its
 * modules folder), on the period Mon 4 - Fri 8 March 2024, which it widens to Sun 3 - Sat 9.
 * Group 1 (Ana, Bob): timetable 08-16 Mon-Wed, break 30, overtime offset 30, lates counted,
 * overtime to overtime 1, rounding on.
 */
public class BririRiaReportGeneratorTest {

    @BeforeClass
    public static void data() throws Exception {
        TestSupport.clear("workers_group", "workers", "worker_wg_relation", "timetable_v2", "events", "holidays",
                "freepass", "delegatii", "reports_stack", "reports_terminalgroup_relation", "reports_info",
                "reports_rounded_values", "reports_events");
        // Epoch seconds at local midnight, the form periodStart and periodEnd take.
        long start = LocalDate.parse("2024-03-04").atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        long end = LocalDate.parse("2024-03-08").atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        // Report 1 is group 1 with worker_id 0, report 2 is worker 2, report 3 is group 1 with no
        // reports_terminalgroup_relation row, and report 4 is worker 1. Ana works Mon 07:50-16:40,
        // Tue 09:00-16:00 and Thu 09:00-18:00, and Bob works Mon 08:00-16:00. Ana also has a
        // Wednesday CO holiday, a countable hour of freepass from Tuesday 08:00 and a Friday
        // delegation of 8 plus 2 hours.
        TestSupport.sql("INSERT INTO workers_group (id, name, max_worktime, overtimeLimitBefore, overtimeLimitAfter, normalWorktime,"
                + " dailyBreakInMinutes, overtime_offset, overtime_offset_min, f_countLates, f_rotunjire, zileNormOreSuplimentare,"
                + " zileNormOreNoapte) VALUES (1, 'G', 12, 2, 4, 8, 30, 30, 30, 1, 1, 3, 2)",
                "INSERT INTO workers (id, name) VALUES (1, 'Ana'), (2, 'Bob')",
                "INSERT INTO worker_wg_relation (w_id, wg_id, start_date) VALUES (1, 1, '2020-01-01'), (2, 1, '2020-01-01')",
                "INSERT INTO timetable_v2 (group_id, on_date, start_time, end_time) VALUES (1, '2024-03-04', '08:00', '16:00'),"
                + " (1, '2024-03-05', '08:00', '16:00'), (1, '2024-03-06', '08:00', '16:00')",
                "INSERT INTO events (id, term_id, tg_id, direction, w_id, wg_id, temp_id, time_s, type) VALUES"
                + " (1, 1, 1, 1, 1, 1, 1, '2024-03-04 07:50:00', 1), (2, 1, 1, 0, 1, 1, 1, '2024-03-04 16:40:00', 1),"
                + " (3, 1, 1, 1, 1, 1, 1, '2024-03-05 09:00:00', 1), (4, 1, 1, 0, 1, 1, 1, '2024-03-05 16:00:00', 1),"
                + " (5, 1, 1, 1, 1, 1, 1, '2024-03-07 09:00:00', 1), (6, 1, 1, 0, 1, 1, 1, '2024-03-07 18:00:00', 1),"
                + " (7, 1, 1, 1, 2, 1, 2, '2024-03-04 08:00:00', 1), (8, 1, 1, 0, 2, 1, 2, '2024-03-04 16:00:00', 1)",
                "INSERT INTO holidays (w_id, `from`, `to`, type, hour) VALUES (1, '2024-03-06', '2024-03-06', 'CO', 8)",
                "INSERT INTO freepass (w_id, aTime, hours, minutes, countable) VALUES (1, '2024-03-05 08:00:00', 1, 0, 1)",
                "INSERT INTO delegatii (worker_id, onDate, worked_hours, overtime_hours) VALUES (1, '2024-03-08', 8, 2)",
                "INSERT INTO reports_stack (id, periodStart, periodEnd, workers_group_id, worker_id) VALUES (1, " + start + ", " + end
                + ", 1, 0), (2, " + start + ", " + end + ", 1, 2), (3, " + start + ", " + end + ", 1, 0), (4, " + start + ", " + end + ", 1, 1)",
                "INSERT INTO reports_terminalgroup_relation (report_id, terminalgroup_id) VALUES (1, 1), (2, 1), (4, 1)");
        // Mon 11 - Sat 16 March, widened to Sun 10 - Sun 17. Group 2: weekend time to overtime 2.
        // Group 3: overtime offset 0, rounding on. Group 9 is deleted: it has no settings.
        start = LocalDate.parse("2024-03-11").atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        end = LocalDate.parse("2024-03-16").atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        // Report 5 is group 2, report 6 is worker 5, report 7 is worker 6 and report 8 is group 9.
        // Worker 3 works Sat 03:30-13:00, and worker 4 works Sat 20:00 to Sun 05:00.
        TestSupport.sql("INSERT INTO workers_group (id, name, deleted, max_worktime, overtimeLimitBefore, overtimeLimitAfter, f_countLates,"
                + " f_rotunjire, zileNormOreSuplimentare, zileNormOreNoapte, zileWeekendOreNormale, zileWeekendOreSuplimentare,"
                + " zileWeekendOreNoapte, zileWeekendSupliNoapte) VALUES (2, 'W', 0, 12, 2, 4, 0, 0, 3, 2, 4, 4, 4, 4),"
                + " (3, 'R', 0, 12, 2, 4, 1, 1, 3, 2, 0, 0, 0, 0), (9, 'Gone', 1, 12, 2, 4, 0, 0, 3, 2, 0, 0, 0, 0)",
                "INSERT INTO workers (id, name) VALUES (3, 'Cid'), (4, 'Dan'), (5, 'Eva'), (6, 'Fay'), (7, 'Gil')",
                "INSERT INTO worker_wg_relation (w_id, wg_id, start_date) VALUES (3, 2, '2020-01-01'), (4, 2, '2020-01-01'),"
                + " (5, 3, '2020-01-01'), (6, 3, '2020-01-01'), (7, 9, '2020-01-01')",
                "INSERT INTO timetable_v2 (worker_id, on_date, start_time, end_time) VALUES (3, '2024-03-16', '05:00', '13:00'),"
                + " (5, '2024-03-13', '08:00', '16:00'), (5, '2024-03-14', '08:00', '16:00'), (6, '2024-03-12', '08:00', '16:00')",
                "INSERT INTO events (id, term_id, tg_id, direction, w_id, wg_id, temp_id, time_s, type) VALUES"
                + " (9, 1, 1, 1, 3, 2, 3, '2024-03-16 03:30:00', 1), (10, 1, 1, 0, 3, 2, 3, '2024-03-16 13:00:00', 1),"
                + " (11, 1, 1, 1, 4, 2, 4, '2024-03-16 20:00:00', 1), (12, 1, 1, 0, 4, 2, 4, '2024-03-17 05:00:00', 1),"
                + " (13, 1, 1, 1, 5, 3, 5, '2024-03-14 04:00:00', 1), (14, 1, 1, 0, 5, 3, 5, '2024-03-14 12:00:00', 1),"
                + " (15, 1, 1, 1, 6, 3, 6, '2024-03-12 08:00:00', 1), (16, 1, 1, 0, 6, 3, 6, '2024-03-12 16:00:00', 1),"
                + " (17, 1, 1, 1, 7, 9, 7, '2024-03-12 08:00:00', 1), (18, 1, 1, 0, 7, 9, 7, '2024-03-12 16:00:00', 1)",
                "INSERT INTO reports_stack (id, periodStart, periodEnd, workers_group_id, worker_id) VALUES (5, " + start + ", " + end
                + ", 2, 0), (6, " + start + ", " + end + ", 3, 5), (7, " + start + ", " + end + ", 3, 6), (8, " + start + ", " + end + ", 9, 0)",
                "INSERT INTO reports_terminalgroup_relation (report_id, terminalgroup_id) VALUES (5, 1), (6, 1), (7, 1), (8, 1)");
    }

    /** Runs the generator in a JVM of its own in dir, with the given copy of the build's classes. */
    private static void generate(File dir, String classes, String ids) throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // The given classes come first and the build's classes directory is dropped from the
        // test's class path, so the generator loads only from the given copy.
        String cp = classes + File.pathSeparator + String.join(File.pathSeparator, Stream.of(System.getProperty("java.class.path")
                .split(File.pathSeparator)).filter(e -> !Paths.get(e).equals(Paths.get(classesDir()))).toArray(String[]::new));
        Process p = new ProcessBuilder(java, "-cp", cp,
                BririRiaReportGenerator.class.getName(), ids).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(TestSupport.APP_DIR, "generator-" + ids + ".out")).start();
        // A run longer than 60 s is killed, and the exit value check then fails the test instead
        // of leaving it hanging.
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        assertEquals("the generator's JVM ended by itself", 0, p.exitValue());
    }

    private static String classesDir() {
        try {
            // The directory or jar the generator class was loaded from.
            return Paths.get(BririRiaReportGenerator.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> rows(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection c = TestSupport.connect(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                // Columns are joined with single spaces, so an empty errorMessage leaves the
                // trailing space seen in "100 Done ".
                StringBuilder sb = new StringBuilder(rs.getString(1));
                for (int i = 2; i <= n; i++) {
                    sb.append(' ').append(rs.getString(i));
                }
                rows.add(sb.toString());
            }
        }
        return rows;
    }

    /** worker, date, worked, in, out, lates, normal, night, overtime 1, missing, official freepass, break */
    private static List<String> info(int report) throws Exception {
        return rows("SELECT workers_id, reportDate, totalWorked, totalIn, totalOut, lates, normalHours, nightHours, overtime1,"
                + " missingHours, motivateServici, breakTime FROM reports_info WHERE reports_stack_id = " + report
                + " AND (totalWorked > 0 OR missingHours > 0 OR reportDate = '2024-03-06') ORDER BY workers_id, reportDate");
    }

    private static String stack(int report) throws Exception {
        return rows("SELECT complitionPercent, statusText, errorMessage FROM reports_stack WHERE id = " + report).get(0);
    }

    @Test
    public void groupReportFromTheModulesFolder() throws Exception {
        File modules = new File(TestSupport.APP_DIR, "modules");
        modules.mkdirs();
        Path src = Paths.get(classesDir());
        Path dst = modules.toPath().resolve("classes");
        try (Stream<Path> files = Files.walk(src)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                // Files.walk lists each directory before its contents, so each directory is
                // created before its files are copied into it.
                Files.copy(f, dst.resolve(src.relativize(f).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        generate(modules, dst.toString(), "1");

        assertEquals("100 Done ", stack(1));
        // Two workers over the seven days of the widened week give 2 × 7 = 14 rows.
        assertEquals(14, rows("SELECT id FROM reports_info WHERE reports_stack_id = 1").size());
        // Monday 07:50-16:40 is 530 minutes, 50 over the 480 normal. Tuesday's 420 present plus
        // the 60-minute freepass make 480 normal. Thursday's 540 give 60 over, and Friday's 600
        // are the delegation's 480 plus 120. Bob's missing 450 is 480 less the 30-minute break. In
        // the rounded hours below, his 450 missing minutes (7 h 30) show as 7 on Tuesday, and
        // Wednesday's 450 plus the carried 30 show as 8.
        assertEquals(List.of(
                "1 2024-03-04 530 530 0 0 480 0 50 0 0 30", // early in, late out: 50 overtime
                "1 2024-03-05 480 420 0 60 480 0 0 0 60 30", // an hour late, covered by an official freepass
                "1 2024-03-06 0 0 0 0 0 0 0 0 0 0", // holiday: nothing missing
                "1 2024-03-07 540 540 0 0 480 0 60 0 0 30", // no timetable: 8 hours from the first entry
                "1 2024-03-08 600 0 0 0 480 0 120 0 0 0", // delegation 8 + 2 hours
                "2 2024-03-04 480 480 0 0 480 0 0 0 0 30",
                "2 2024-03-05 0 0 0 0 0 0 0 450 0 0", // absent: the timetable less the break
                "2 2024-03-06 0 0 0 0 0 0 0 450 0 0"), info(1));
        // hours; Bob's 30 missing minutes of Tuesday carry over to Wednesday
        assertEquals(List.of("1 2024-03-04 8 1 0 0 {}", "1 2024-03-05 8 0 0 0 {}", "1 2024-03-06 0 0 0 0 {\"CO\":480}",
                "1 2024-03-07 8 1 0 0 {}", "1 2024-03-08 8 2 10 0 {}", "2 2024-03-04 8 0 0 0 {}", "2 2024-03-05 0 0 0 7 {}",
                "2 2024-03-06 0 0 0 8 {}"),
                rows("SELECT workerId, reportDate, normalHours, overtime1, delegationHours, missingHours, holidays FROM reports_rounded_values"
                + " WHERE report_stack_id = 1 AND (normalHours + missingHours > 0 OR holidays <> '{}') ORDER BY workerId, reportDate"));
        // Each event counts on its own day: Ana's on Monday, Tuesday and Thursday, and Bob's on
        // Monday.
        assertEquals(List.of("1 2024-03-04 1", "1 2024-03-04 2", "1 2024-03-05 3", "1 2024-03-05 4", "1 2024-03-07 5",
                "1 2024-03-07 6", "2 2024-03-04 7", "2 2024-03-04 8"),
                rows("SELECT workers_id, reportDate, events_id FROM reports_events WHERE reports_stack_id = 1 ORDER BY events_id"));
        // The log is read from the application folder, although this run's working directory is
        // the modules folder.
        assertTrue(new String(Files.readAllBytes(new File(TestSupport.APP_DIR, "notification.log").toPath()), StandardCharsets.UTF_8)
                .contains("Report-1: Time elapsed"));
    }

    @Test
    public void workerReportHasOnlyThatWorker() throws Exception {
        generate(TestSupport.APP_DIR, classesDir(), "2");

        assertEquals("100 Done ", stack(2));
        // Expects one distinct worker and seven rows, one per day of the widened week.
        assertEquals(List.of("2 7"), rows("SELECT GROUP_CONCAT(DISTINCT workers_id), COUNT(*) FROM reports_info WHERE reports_stack_id = 2"));
        assertEquals(List.of("2 2024-03-04 480 480 0 0 480 0 0 0 0 30", "2 2024-03-05 0 0 0 0 0 0 0 450 0 0",
                "2 2024-03-06 0 0 0 0 0 0 0 450 0 0"), info(2));
        assertEquals(List.of("2 7", "2 8"), rows("SELECT workers_id, events_id FROM reports_events WHERE reports_stack_id = 2 ORDER BY events_id"));
    }

    @Test
    public void aReportWithoutTerminalGroupsFailsAndTheOthersComplete() throws Exception {
        // Both ids go in one comma-separated argument, so the two reports run in one JVM and
        // report 4 must complete despite report 3's failure.
        generate(TestSupport.APP_DIR, classesDir(), "3,4");

        // Report 3 has no reports_terminalgroup_relation row; it still reaches 100 and Done, with
        // the error in errorMessage.
        assertEquals("100 Done Report-3: Calculation error:Can't start calculation. Missing data!", stack(3));
        assertEquals(0, rows("SELECT id FROM reports_info WHERE reports_stack_id = 3").size());
        assertEquals("100 Done ", stack(4));
        // Report 4 also runs in the last test, and both tests expect seven rows, so a second run
        // of the same report must not add to the first.
        assertEquals(List.of("1 7"), rows("SELECT GROUP_CONCAT(DISTINCT workers_id), COUNT(*) FROM reports_info WHERE reports_stack_id = 4"));
    }

    @Test
    public void weekendNightPiecesHaveNoNegativeNormalMinutes() throws Exception {
        // Cid's 03:30-13:00 is 570 minutes and Dan's Saturday 20:00 to Sunday 05:00 is 540, both
        // counted on the Saturday as overtime 2 with normal hours at 0.
        generate(TestSupport.APP_DIR, classesDir(), "5");

        // worker, date, normal, overtime 1, overtime 2
        assertEquals(List.of("3 2024-03-16 0 0 570", "4 2024-03-16 0 0 540"), rows("SELECT workers_id, reportDate, normalHours, overtime1,"
                + " overtime2 FROM reports_info WHERE reports_stack_id = 5 AND totalWorked > 0 ORDER BY workers_id, reportDate"));
    }

    @Test
    public void anEntryAtTheEdgeOfTwoDaysWindowsIsCountedOnce() throws Exception {
        // Eva's timetable covers Wednesday and Thursday 08:00-16:00, and her entry is on Thursday
        // at 04:00.
        generate(TestSupport.APP_DIR, classesDir(), "6");

        // Thursday's window opens at 04:00, where Wednesday's closes
        assertEquals(List.of("2024-03-14", "2024-03-14"), rows("SELECT reportDate FROM reports_events WHERE reports_stack_id = 6"));
        // Wednesday records no late arrival from the entry that is assigned to Thursday.
        assertEquals(List.of("0"), rows("SELECT lates FROM reports_info WHERE reports_stack_id = 6 AND reportDate = '2024-03-13'"));
    }

    @Test
    public void roundingWithOvertimeOffsetZeroAddsNoHour() throws Exception {
        generate(TestSupport.APP_DIR, classesDir(), "7");

        // Fay's 08:00-16:00 on her timetable day is 480 minutes, which must round to exactly 8
        // normal hours and no night hours.
        assertEquals(List.of("8 0"), rows("SELECT SUM(normalHours), SUM(nightHours) FROM reports_rounded_values WHERE report_stack_id = 7"));
    }

    @Test
    public void aReportOfAGroupWithoutSettingsFailsAndTheOthersComplete() throws Exception {
        generate(TestSupport.APP_DIR, classesDir(), "4,8");

        // Group 9 is marked deleted, so report 8 fails with the same message as a report without
        // terminal groups.
        assertEquals("100 Done Report-8: Calculation error:Can't start calculation. Missing data!", stack(8));
        assertEquals("100 Done ", stack(4));
        assertEquals(List.of("1 7"), rows("SELECT GROUP_CONCAT(DISTINCT workers_id), COUNT(*) FROM reports_info WHERE reports_stack_id = 4"));
    }
}
