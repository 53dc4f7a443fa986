package bririria.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import bririria.server.BririRiaPROServer;
import bririria.server.ServerDataObjects;
import bririria.testsupport.TestSupport;
import stubs.TerminalStandIn;

/** Text blocks for a NUUO recorder, a plain TCP client of the terminal's NUUO port. */
public class NUUOCommunicationServerTest {

    /**
     * Matches a timestamp of the form yyyy-MM-dd HH:mm:ss, digits only.
     */
    private static final String DATE = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";

    @Test
    public void recorderReceivesTheTextOfEachEventAndAlertOfTheTerminal() throws Exception {
        TestSupport.clear("terminals", "terminals_group", "workers", "workers_group", "access_cards", "access_controll",
                "blacklist", "holidays", "cameras", "events", "failed_events", "system_alert");
        TerminalStandIn terminal = new TerminalStandIn(0, 0, "admin", "secret");
        int nuuoPort = freePort();
        TestSupport.sql("INSERT INTO terminals_group (id, name, path, mainEntry) VALUES (2, 'Gate', '/2/', 1)",
                "INSERT INTO terminals (id, name, username, password, ip, port, tg_id, dir) VALUES (5, 'Door', 'admin', 'secret', '127.0.0.1:"
                        + terminal.getHttpPort() + "', " + terminal.getSvtPort() + ", 2, 1)",
                "INSERT INTO workers_group (id, name) VALUES (4, 'Office')",
                "INSERT INTO workers (id, wg_id, name, nr_matricola) VALUES (7, 4, 'Ana Pop', 'M12')",
                "INSERT INTO access_cards (id, w_id, card_number) VALUES (11, 7, 1234)",
                "INSERT INTO cameras (terminal_id, cam_name, stream_ip, stream_port, save_image, direction, nuuo_port)"
                        + " VALUES (5, 'cam1', '127.0.0.1', 1, 0, 2, " + nuuoPort + ")");
        TestSupport.loadServerData(0, 0, 0);
        ServerDataObjects.startNotificationServer();
        try (Socket recorder = connect(nuuoPort)) {
            // The 'P' message means the server has linked the terminal, so the card events sent
            // after it are processed.
            assertNotNull("terminal linked", terminal.await('P', 0, 10000));
            InputStream in = recorder.getInputStream();

            terminal.sendCard(1234, false);
            // Zona carries the terminal group's name and Marca the worker's nr_matricola.
            assertMatches("STARTNume: Ana PopNEWLINEGrup: OfficeNEWLINEZona: GateNEWLINEMarca: M12NEWLINE" + DATE + "END", block(in));
            terminal.sendCard(999, false);
            // Card 999 has no access_cards row.
            assertMatches("STARTCartela inexistentaNEWLINE" + DATE + "END", block(in));
            terminal.sendAlarm(1);
            assertMatches("STARTAlert \\(.+\\) NEWLINE.+END", block(in));
        } finally {
            BririRiaPROServer.stopTerminalThreads();
            terminal.close();
        }
    }

    @Test
    public void withoutRecorderNothingIsSentAndStopDropsTheRecorderAndFreesThePort() throws Exception {
        int port = freePort();
        NUUOCommunicationServer server = new NUUOCommunicationServer(port);
        assertFalse(server.sendMetadata("STARTnobodyEND"));
        Thread t = new Thread(server);
        t.start();
        try (Socket recorder = connect(port)) {
            // Gives the server thread time to take the connection before it is stopped.
            Thread.sleep(200);
            server.stopListening();
            // A read of -1 means the server closed the recorder's socket when it stopped.
            assertEquals(-1, recorder.getInputStream().read());
        }
        t.join(3000);
        assertFalse(t.isAlive());
        assertFalse(server.sendMetadata("STARTlateEND"));
        // Binding the port again would throw if the server still held it.
        new ServerSocket(port).close();
    }

    private static void assertMatches(String regex, String text) {
        assertTrue(text, text.matches(regex));
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Connects to 127.0.0.1:port, retrying for up to 5 s while nothing listens. */
    private static Socket connect(int port) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            try {
                Socket s = new Socket("127.0.0.1", port);
                // Reads time out after 5 s, so a missing block fails the test instead of hanging
                // it.
                s.setSoTimeout(5000);
                return s;
            } catch (ConnectException e) {
                assertTrue("nothing listens on " + port, System.currentTimeMillis() < end);
                Thread.sleep(100);
            }
        }
    }

    /** Reads one text block, up to and including END. */
    private static String block(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        while (!sb.toString().endsWith("END")) {
            int b = in.read();
            assertTrue("recorder link closed", b >= 0);
            sb.append((char) b);
        }
        // Each byte was stored as one char, so encoding the chars as ISO-8859-1 restores the raw
        // bytes, which are then decoded as UTF-8; a two-byte letter becomes one char again.
        return new String(sb.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }
}
