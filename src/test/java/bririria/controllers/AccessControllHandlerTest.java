/*
 * Checks the access decision that AccessControllHandler makes when it is constructed for a worker,
 * a terminal and a direction, by reading back its response message type and last error code.
 * Before each test the rule tables are emptied. Each test then adds settings, blacklist,
 * timetable, holiday and event rows one at a time, so every decision is made against a known
 * database state. The decide helper is the only way the tests reach the handler, and its two
 * asserts are what each step checks.
 */
package bririria.controllers;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import bririria.Models.Terminal;
import bririria.Models.Worker;
import bririria.testsupport.TestSupport;

public class AccessControllHandlerTest {

    private final Worker worker = new Worker(1, 1, 0, 0, 0, 0, "", "", "Ana", "", "");
    private Terminal terminal;

    @Before
    public void clean() throws Exception {
        // Emptying these tables before every test stops rows from one test from changing another
        // test's decision, such as an events row that triggers anti-passback.
        TestSupport.clear("access_controll", "blacklist", "timetable_v2", "holidays", "events", "cameras");
        // Every inserted row refers to term_id 1 and tg_id 7, so the tests rely on this terminal
        // carrying those ids.
        terminal = new Terminal(1, "T1", "u", "p", "127.0.0.1", 80, 1, 7, 1, 0, true, false);
    }

    /**
     * The handler makes its decision inside the constructor, so a new handler is built for each
     * check and sees only the rows inserted before it.
     */
    private AccessControllHandler decide(boolean direction, int type, int errorCode) {
        AccessControllHandler h = new AccessControllHandler(worker, terminal, direction);
        assertEquals(type, h.getAuthResponseMessage().getType());
        assertEquals(errorCode, h.getLastErrorCode());
        return h;
    }

    /** No settings row: the defaults (anti-passback active and blocking) apply. */
    @Test
    public void withoutSettingsAntiPassbackBlocks() throws Exception {
        // With no earlier event the entry is allowed: type 0x18 and error code 0.
        decide(true, 0x18, 0);
        // An entry event (direction 1) for this worker at terminal group 7, timed now, makes a
        // second entry a repeat pass.
        TestSupport.sql("INSERT INTO events (term_id, tg_id, direction, w_id, wg_id, temp_id, time_s, type) VALUES (1, 7, 1, 1, 1, 3, NOW(), 1)");
        decide(true, 0x1D, AccessControllHandler.ERROR_ANTIPASSBACK);
        // An exit (direction false) after the recorded entry is still allowed, so the earlier
        // entry does not block leaving.
        decide(false, 0x18, 0);
        // A null worker is answered with 0x1A without any rule error being asked for.
        assertEquals(0x1A, new AccessControllHandler(null, terminal, true).getAuthResponseMessage().getType());
    }

    /** Each rule refuses in turn; a blocking violation wins over an earlier non-blocking one. */
    @Test
    public void eachRuleRefusesAsItsBlockingFlagSays() throws Exception {
        // This is the general row (tg_id 0) for worker group 1: anti-passback is active and
        // blocking, the other rules are non-blocking, the timetable is enforced and holidays give
        // no access. Together with the blacklist and holiday rows, three rules fail at once.
        TestSupport.sql("INSERT INTO access_controll (wg_id, tg_id, AntiPassback_active, AntiPassback_blocking, AccessControll_blocking, timetable_inactive, holiday_access)"
                + " VALUES (1, 0, 1, 1, 0, 0, 0)",
                "INSERT INTO blacklist (w_id, tg_id) VALUES (1, 7)",
                "INSERT INTO holidays (w_id, `from`, `to`) VALUES (1, CURDATE(), CURDATE())");
        assertEquals("Blacklisted", decide(true, 0x1C, AccessControllHandler.ERROR_BLACKLISTED).getLastLogMessage());
        // Removing the blacklist entry uncovers the next reported failure, the missing timetable,
        // so the blacklist is reported ahead of it.
        TestSupport.clear("blacklist");
        decide(true, 0x1C, AccessControllHandler.ERROR_TIMETABLE);
        // A whole-day slot for today satisfies the timetable rule, which leaves the holiday as the
        // reported failure.
        TestSupport.sql("INSERT INTO timetable_v2 (worker_id, on_date, start_time, end_time) VALUES (1, CURDATE(), '00:00:00', '23:59:59')");
        decide(true, 0x1C, AccessControllHandler.ERROR_HOLIDAY);
        // The holiday still applies, yet the answer turns to 0x1D with the anti-passback error
        // once this entry is recorded.
        TestSupport.sql("INSERT INTO events (term_id, tg_id, direction, w_id, wg_id, temp_id, time_s, type) VALUES (1, 7, 1, 1, 1, 3, NOW(), 1)");
        decide(true, 0x1D, AccessControllHandler.ERROR_ANTIPASSBACK);
        // Allowing holiday access and making anti-passback non-blocking leaves anti-passback as
        // the only failure, and it is now answered with 0x1C.
        TestSupport.sql("UPDATE access_controll SET holiday_access = 1, AntiPassback_blocking = 0");
        decide(true, 0x1C, AccessControllHandler.ERROR_ANTIPASSBACK);
        decide(false, 0x18, 0);
    }

    /** The row for the terminal's own group wins over the workers group's general row. */
    @Test
    public void theTerminalGroupRowWinsOverTheGeneralOne() throws Exception {
        // There are two rows for the same worker group. The general one (tg_id 0) turns the
        // timetable off and the one for terminal group 7 enforces it. A timetable refusal
        // therefore shows that the group-specific row was used.
        TestSupport.sql("INSERT INTO access_controll (wg_id, tg_id, timetable_inactive) VALUES (1, 0, 1), (1, 7, 0)");
        decide(true, 0x1C, AccessControllHandler.ERROR_TIMETABLE);
    }
}
