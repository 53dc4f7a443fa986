package terminalsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

import bririria.server.ServerDataObjects;
import bririria.testsupport.ServerClient;
import bririria.testsupport.TestSupport;
import stubs.TerminalEnrolment;
import stubs.TerminalStandIn;

/** Card upload to terminal stand-ins, at start and on web command 74. */
public class TerminalSyncTest {

    private static TerminalStandIn cardTerminal, otherTerminal;

    @BeforeClass
    public static void start() throws Exception {
        TestSupport.clear("terminals", "terminals_group", "workers", "workers_group", "access_cards", "cameras", "online_servers");
        cardTerminal = new TerminalStandIn(0, 0, "admin", "secret");
        otherTerminal = new TerminalStandIn(0, 0, "admin", "secret");
        TestSupport.sql("INSERT INTO terminals_group (id, name, path, mainEntry) VALUES (1, 'Gate', '/1/', 1)",
                "INSERT INTO terminals (id, name, username, password, ip, port, tg_id, terminal_type) VALUES "
                        + "(1, 'T1', 'admin', 'secret', '127.0.0.1:" + cardTerminal.getHttpPort() + "', " + cardTerminal.getSvtPort() + ", 1, 2), "
                        + "(2, 'T3', 'admin', 'secret', '127.0.0.1:" + otherTerminal.getHttpPort() + "', " + otherTerminal.getSvtPort() + ", 1, 3)",
                "INSERT INTO workers (id, wg_id, name, deleted) VALUES (1, 1, 'Ana', 0), (2, 1, 'Bob', 0), (3, 1, 'Cid', 1)",
                "INSERT INTO access_cards (id, w_id, card_number) VALUES (11, 1, 1001), (12, 2, 1002), (13, 3, 1003), (14, 0, 1004)");
        TestSupport.loadServerData(0, 0, 0);
    }

    /** The cards the terminal holds, once they are the expected ones or 5 s have passed. */
    private static String cards(TerminalStandIn t, String expected) throws InterruptedException {
        List<String> held = TerminalEnrolment.of(t).cards();
        for (long end = System.currentTimeMillis() + 5000; !new TreeSet<>(held).toString().equals(expected) && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        return new TreeSet<>(held).toString();
    }

    @Test
    public void cardsOfTheDatabaseReachTheTerminalsAtStartAndOnCommand74() throws Exception {
        // Sync starts only here, after the data has been loaded.
        ServerDataObjects.start_terminal_sync();
        assertEquals("cards of workers not deleted", "[1001, 1002]", cards(cardTerminal, "[1001, 1002]"));

        // Removes Ana's card 1001 and gives Bob a second card 2002, so the next upload should be
        // [1002, 2002].
        TestSupport.sql("DELETE FROM access_cards WHERE id = 11", "INSERT INTO access_cards (id, w_id, card_number) VALUES (15, 2, 2002)");
        // Command 74 is sent to the listener, and no reply is expected.
        assertNull("closed", ServerClient.reply(ServerClient.listen(), 74, 0));
        assertEquals("[1002, 2002]", cards(cardTerminal, "[1002, 2002]"));
        // This is read once, with no polling, after T1's upload has been seen.
        assertEquals("type 3 gets no cards", 0, TerminalEnrolment.of(otherTerminal).cards().size());
    }
}
