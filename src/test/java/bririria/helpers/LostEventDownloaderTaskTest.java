/*
 * Seeds terminal 41, backed by a TerminalStandIn, with four stored events, loads the server data
 * and waits for the 'Q' message that clears the terminal. It then compares the events table with
 * the two rows expected. Next it makes MariaDB refuse inserts by renaming the table, forces a
 * reconnection and checks that the new event landed in the local SQLiteEventDAO store. Entries for
 * terminal 41 in that store are removed before and after the test, so runs do not see each other's
 * leftovers.
 */
package bririria.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.Test;

import bririria.DataAccessLayer.SQLiteEventDAO;
import bririria.Models.Event;
import bririria.server.BririRiaPROServer;
import bririria.testsupport.TestSupport;
import stubs.TerminalStandIn;

public class LostEventDownloaderTaskTest {

    private static final int TERMINAL = 41;

    /**
     * The ready message's count makes the server download eventdb.csv, store its card and finger
     * rows and clear the terminal; rows it cannot map are passed over; when MariaDB refuses them
     * they go to local.db.
     */
    @Test
    public void lostEventsAreDownloadedStoredAndCleared() throws Exception {
        TestSupport.clear("terminals", "terminals_group", "workers", "workers_group", "access_cards", "templates_fpc", "cameras", "events");
        SQLiteEventDAO local = new SQLiteEventDAO();
        // Drops any unsaved events of terminal 41 left by an earlier run, which would otherwise
        // appear in the list checked at the end.
        local.getUnsavedEvents().stream().filter(e -> e.getTerminalId() == TERMINAL).forEach(local::deleteUnsavedEvent);
        TerminalStandIn terminal = new TerminalStandIn(0, 0, "admin", "secret");
        try {
            TestSupport.sql("INSERT INTO terminals_group (id, name, path, mainEntry) VALUES (1, 'Gate', '/1/', 1)",
                    "INSERT INTO terminals (id, name, username, password, ip, port, tg_id, terminal_type, dir) VALUES (" + TERMINAL
                            + ", 'T41', 'admin', 'secret', '127.0.0.1:" + terminal.getHttpPort() + "', " + terminal.getSvtPort() + ", 1, 2, 1)",
                    "INSERT INTO workers_group (id, name) VALUES (2, 'Staff')",
                    "INSERT INTO workers (id, wg_id, name) VALUES (1, 2, 'Ana'), (3, 2, 'Cid'), (4, 0, 'Dan')",
                    "INSERT INTO access_cards (id, w_id, card_number) VALUES (11, 1, 1001), (12, 4, 1002)",
                    "INSERT INTO templates_fpc (id, w_id) VALUES (5, 3)");
            // A card event for worker 1 (card row 11) and a finger event for template 5, which
            // belongs to worker 3.
            terminal.addEvent(8, 1001, 0);
            terminal.addEvent(119, 0, 5);
            terminal.addEvent(8, 1002, 0); // its worker has no group, so it is not in the cache
            terminal.events().add("4,2024-01-02 03:04:05,8,0,,0"); // no card number
            // The second comma field of the first stored line is its time, taken before the server
            // clears the list.
            String cardTime = terminal.events().get(0).split(",")[1];
            TestSupport.loadServerData(0, 0, 0);

            assertNotNull("clear message", terminal.await('Q', 0, 15000));
            assertTrue(terminal.events().isEmpty());
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            // The terminal's time is read as UTC and written in the JVM's zone: at UTC+2, 10:00:00
            // becomes 12:00:00, the time_s expected in the database.
            String localTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(utc.parse(cardTime));
            List<String> rows = new ArrayList<>();
            try (Connection c = TestSupport.connect(); Statement st = c.createStatement();
                    ResultSet rs = st.executeQuery("SELECT term_id, tg_id, direction, w_id, wg_id, temp_id, type, time_s FROM events ORDER BY type")) {
                while (rs.next()) {
                    // Only the type-1 row carries its time; the finger row's time is left out of
                    // the comparison.
                    rows.add(rs.getInt(1) + "," + rs.getInt(2) + "," + rs.getInt(3) + "," + rs.getInt(4) + "," + rs.getInt(5) + ","
                            + rs.getInt(6) + "," + rs.getInt(7) + (rs.getInt(7) == 1 ? "," + rs.getString(8).substring(0, 19) : ""));
                }
            }
            // temp_id holds the card id 11 for the card row and the template id 5 for the finger
            // row.
            assertEquals(List.of("41,1,1,1,2,11,1," + localTime, "41,1,1,3,2,5,2"), rows);

            TestSupport.sql("RENAME TABLE events TO events_away");
            try {
                terminal.addEvent(9, 1001, 0);
                int seen = terminal.received().size();
                terminal.stopListening();
                terminal.listen();
                assertNotNull("clear message after reconnecting", terminal.await('Q', seen, 15000));
            } finally {
                // Restored in finally, so later tests find the events table even if the wait
                // fails.
                TestSupport.sql("RENAME TABLE events_away TO events");
            }
            List<String> kept = local.getUnsavedEvents().stream().filter(e -> e.getTerminalId() == TERMINAL)
                    .map(e -> e.getWorkerId() + "," + e.getCardId() + "," + e.getType()).collect(Collectors.toList());
            assertEquals(List.of("1,11,1"), kept);
        } finally {
            BririRiaPROServer.stopTerminalThreads();
            terminal.close();
            for (Event e : local.getUnsavedEvents()) {
                if (e.getTerminalId() == TERMINAL) {
                    local.deleteUnsavedEvent(e);
                }
            }
        }
    }
}
