package bririria.Models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import bririria.helpers.SVTMessage;
import bririria.server.BririRiaPROServer;
import bririria.server.ServerDataObjects;
import bririria.testsupport.ServerClient;
import bririria.testsupport.TestSupport;
import stubs.TerminalStandIn;

/** Card, finger and alarm messages from a terminal stand-in to the server's terminal thread. */
public class TerminalTest {

    private static TerminalStandIn terminal;

    @BeforeClass
    public static void start() throws Exception {
        // Every table the server loads or the tests read is emptied, so rows() sees only this
        // class's writes.
        TestSupport.clear("terminals", "terminals_group", "workers", "workers_group", "access_cards", "templates_fpc",
                "blacklist", "access_controll", "holidays", "timetable_v2", "door_open_interval", "cameras",
                "events", "failed_events", "blocked_events", "system_alert");
        terminal = new TerminalStandIn(0, 0, "admin", "secret");
        // Card 1001 (id 11) belongs to worker 1, card 1002 (id 12) to worker 2, who is blacklisted
        // on group 1, and template 5 to worker 3.
        TestSupport.sql("INSERT INTO terminals_group (id, name, path, mainEntry) VALUES (1, 'Gate', '/1/', 1)",
                "INSERT INTO terminals (id, name, username, password, ip, port, tg_id, terminal_type, dir) VALUES (1, 'T1', 'admin', 'secret', '127.0.0.1:"
                        + terminal.getHttpPort() + "', " + terminal.getSvtPort() + ", 1, 1, 1)",
                "INSERT INTO workers_group (id, name) VALUES (1, 'Staff')",
                "INSERT INTO workers (id, wg_id, name) VALUES (1, 1, 'Ana'), (2, 1, 'Bob'), (3, 1, 'Cid')",
                "INSERT INTO access_cards (id, w_id, card_number) VALUES (11, 1, 1001), (12, 2, 1002)",
                "INSERT INTO templates_fpc (id, w_id) VALUES (5, 3)",
                "INSERT INTO blacklist (w_id, tg_id) VALUES (2, 1)",
                // anti-passback does not block, access control does
                "INSERT INTO access_controll (wg_id, tg_id, AntiPassback_active, AntiPassback_blocking, AccessControll_blocking) VALUES (1, 0, 1, 0, 1)");
        TestSupport.loadServerData(0, 0, 0);
        ServerDataObjects.startNotificationServer();
        // Waiting for the time message means the link is up before any test sends a frame.
        assertNotNull("time message", terminal.await('P', 0, 10000));
    }

    @AfterClass
    public static void stop() throws Exception {
        BririRiaPROServer.stopTerminalThreads();
        terminal.close();
    }

    /** Sends a frame and returns the server's access answer (types 0x18 to 0x1D) to it. */
    private static SVTMessage answer(ThrowingRunnable send) throws Exception {
        // Messages already received are skipped, so an older answer is never taken for this one.
        int skip = terminal.received().size();
        send.run();
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            List<SVTMessage> got = terminal.received();
            for (int i = skip; i < got.size(); i++) {
                if (got.get(i).getType() >= 0x18 && got.get(i).getType() <= 0x1D) {
                    return got.get(i);
                }
            }
            Thread.sleep(50);
        }
        // Fails when no access answer arrives within 5 s.
        throw new AssertionError("no answer");
    }

    interface ThrowingRunnable {
        void run() throws Exception;
    }

    /**
     * Each row becomes its columns joined with commas, a NULL showing as "null"; the query is
     * repeated every 100 ms for up to 5 s until at least count rows come back, and the last read
     * is returned so a failed assertion shows the actual rows.
     */
    private static List<String> rows(String sql, int count) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        List<String> rows = new ArrayList<>();
        do {
            rows.clear();
            try (Connection c = TestSupport.connect(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 1; i <= n; i++) {
                        sb.append(i > 1 ? "," : "").append(rs.getString(i));
                    }
                    rows.add(sb.toString());
                }
            }
            if (rows.size() >= count) {
                break;
            }
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end);
        return rows;
    }

    @Test
    public void aConnectedTerminalIsListedOnline() throws Exception {
        int port = ServerClient.listen();
        // The reply is asked for every 200 ms for up to 8 s until it lists terminal 1 alone.
        long end = System.currentTimeMillis() + 8000;
        String online;
        // the lost-event download leaves 9002 until the terminal's next ready message
        while (!(online = ServerClient.reply(port, 72, 0)).equals("{\"terminals\": [1]}") && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertEquals("{\"terminals\": [1]}", online);
    }

    @Test
    public void cardAccess() throws Exception {
        // Card 1001 of worker 1 is granted with 0x18 and data byte 17.
        SVTMessage ok = answer(() -> terminal.sendCard(1001, false));
        assertEquals(0x18, ok.getType());
        assertArrayEquals(new byte[]{17}, ok.getData());
        // The same card again in the same direction gets 0x1C yet is still stored, as the second
        // events row with apb 1, since anti-passback is set not to block.
        assertEquals(0x1C, answer(() -> terminal.sendCard(1001, false)).getType());
        // The reversed direction is granted with data byte 18 and stored with direction 0.
        SVTMessage reversed = answer(() -> terminal.sendCard(1001, true));
        assertEquals(0x18, reversed.getType());
        assertArrayEquals(new byte[]{18}, reversed.getData());
        // Unknown card 999 gets 0x1A and a failed_events row for terminal 1, direction 1;
        // blacklisted card 1002 gets 0x1D and a blocked_events row with card id 12 and msg
        // Blacklisted.
        assertEquals(0x1A, answer(() -> terminal.sendCard(999, false)).getType());
        assertEquals(0x1D, answer(() -> terminal.sendCard(1002, false)).getType());

        // temp_id holds the card id 11, type 1 marks a card, and the w_id = 1 filter keeps the
        // other tests' rows out.
        assertEquals(List.of("1,1,1,1,11,1,0", "1,1,1,1,11,1,1", "1,1,0,1,11,1,0"),
                rows("SELECT term_id, tg_id, direction, w_id, temp_id, type, apb FROM events WHERE w_id = 1 ORDER BY id", 3));
        assertEquals(List.of("1,1"), rows("SELECT t_id, direction FROM failed_events", 1));
        assertEquals(List.of("2,12,1,Blacklisted"), rows("SELECT w_id, temp_id, type, msg FROM blocked_events", 1));
    }

    @Test
    public void fingerAccess() throws Exception {
        // Template 5 of worker 3 is granted with data byte 16 and stored with type 2 and the
        // template id as temp_id; unknown template 77 gets 0x1A.
        SVTMessage ok = answer(() -> terminal.sendFinger(5));
        assertEquals(0x18, ok.getType());
        assertArrayEquals(new byte[]{16}, ok.getData());
        assertEquals(0x1A, answer(() -> terminal.sendFinger(77)).getType());
        assertEquals(List.of("1,3,5,2,0"), rows("SELECT direction, w_id, temp_id, type, apb FROM events WHERE w_id = 3", 1));
    }

    @Test
    public void alarmBecomesAnAlertAndIsAcked() throws Exception {
        int skip = terminal.received().size();
        terminal.sendAlarm(3);
        // The alarm is acked with a type 0 message carrying 0, found from the skip index within 2
        // s, and becomes a system_alert of type 3 for terminal 1 and group 1.
        SVTMessage ack = terminal.await(0, skip, 2000);
        assertNotNull(ack);
        assertArrayEquals(new byte[]{0}, ack.getData());
        assertEquals(List.of("1,1,3,Door has been forced open"),
                rows("SELECT terminal_id, terminal_group_id, type, message FROM system_alert", 1));
    }
}
