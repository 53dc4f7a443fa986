/*
 * Sets up once for the class. Terminal 1 points at a TerminalStandIn, terminal 2 at a closed port,
 * and one worker owns card 1001. Setup waits for the terminal to receive its 'P' message, which
 * shows the server reached it. Each test asks for learn mode through a ServerClient on the
 * listener, waits for the 0x21 frame at the terminal, and plays cards with cardAnswer, checking
 * what the client then receives. A terminal that is offline or has no row must make the server
 * close the client.
 */
package bririria.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.BeforeClass;
import org.junit.Test;

import bririria.helpers.SVTMessage;
import bririria.testsupport.ServerClient;
import bririria.testsupport.TestSupport;
import stubs.TerminalStandIn;

/** Card enrolment (web command 71, SVT 64) from a client of the server's listener and a terminal stand-in. */
public class CardEnrolmentTest {

    private static TerminalStandIn terminal;
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        TestSupport.clear("terminals", "terminals_group", "workers", "workers_group", "access_cards", "cameras", "online_servers", "failed_events");
        terminal = new TerminalStandIn(0, 0, "admin", "secret");
        // A free port with no listener keeps terminal 2 offline.
        int closed = ServerClient.freePort();
        TestSupport.sql("INSERT INTO terminals_group (id, name, path, mainEntry) VALUES (1, 'Gate', '/1/', 1)",
                "INSERT INTO terminals (id, name, username, password, ip, port, tg_id, terminal_type) VALUES (1, 'T1', 'admin', 'secret', '127.0.0.1:"
                        + terminal.getHttpPort() + "', " + terminal.getSvtPort() + ", 1, 0), (2, 'Off', 'admin', 'secret', '127.0.0.1:"
                        + closed + "', " + closed + ", 1, 0)",
                "INSERT INTO workers_group (id, name) VALUES (1, 'Staff')",
                "INSERT INTO workers (id, wg_id, name) VALUES (1, 1, 'Ana')",
                "INSERT INTO access_cards (id, w_id, card_number) VALUES (11, 1, 1001)");
        TestSupport.loadServerData(0, 0, 0);
        // Up to 10 s is allowed for the server to connect to terminal 1 before any test runs.
        assertNotNull("time message", terminal.await('P', 0, 10000));
        port = ServerClient.listen();
    }

    /** Sends a card from the terminal; returns the server's answer to it. */
    private static byte cardAnswer(long card) throws Exception {
        // Only frames received after this card is sent are searched, so an answer to an earlier
        // card cannot be taken for this one.
        int skip = terminal.received().size();
        terminal.sendCard(card, false);
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (int i = skip; i < terminal.received().size(); i++) {
                byte type = terminal.received().get(i).getType();
                // 0x18 and 0x1A are the only answers the tests expect, and any other frame is
                // passed over.
                if (type == 0x18 || type == 0x1A) {
                    return type;
                }
            }
        }
        throw new AssertionError("no answer");
    }

    @Test
    public void browserGetsEveryCardReadInLearnMode() throws Exception {
        // The index is taken before the request, so the 0x21 frame found must be a new one.
        int skip = terminal.received().size();
        try (ServerClient web = ServerClient.web(port, 71, 1)) {
            assertNotNull("learn mode on", terminal.await(0x21, skip, 5000));
            // In learn mode the known card is answered with 0x1A. The browser then receives its
            // card number, card id, worker id and worker name as JSON.
            assertEquals(0x1A, cardAnswer(1001));
            JsonObject known = JsonParser.parseString(web.text()).getAsJsonObject();
            assertEquals("1001 11 1 Ana", known.get("cardNumber").getAsString() + " " + known.get("cardId").getAsInt() + " "
                    + known.get("workerId").getAsInt() + " " + known.get("workerName").getAsString());
            // The unknown card is answered with 0x18, and the browser receives just its number as
            // text.
            assertEquals(0x18, cardAnswer(4242));
            assertEquals("4242", web.text());
        }
    }

    @Test
    public void tcpClientGetsTheNextCardOnly() throws Exception {
        int skip = terminal.received().size();
        try (ServerClient tcp = ServerClient.svt(port, 64, 1)) {
            // Before learn mode, the TCP client's first frame must have type -2.
            assertEquals(-2, tcp.frame().getType());
            assertNotNull("learn mode on", terminal.await(0x21, skip, 5000));
            assertEquals(0x18, cardAnswer(777));
            SVTMessage card = tcp.frame();
            // The card read comes back in a frame of type 17 that carries its number.
            assertEquals("17 777", card.getType() + " " + card.getCardnumber());
            assertEquals("learn mode ended: unknown card refused", 0x1A, cardAnswer(777));
        }
    }

    @Test
    public void offlineOrUnknownTerminalClosesTheClient() throws Exception {
        // Terminal 2 exists but is offline, and terminal 9 has no row at all. Both must end the
        // client.
        for (int id : new int[]{2, 9}) {
            // The web client gets no reply at all.
            assertNull(ServerClient.reply(port, 71, id));
            try (ServerClient tcp = ServerClient.svt(port, 64, id)) {
                // The TCP client gets one frame of type -1 and then the end of the stream.
                assertEquals(-1, tcp.frame().getType());
                assertNull(tcp.frame());
            }
        }
    }
}
