package bririria.controllers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import bririria.helpers.SVTMessage;
import bririria.testsupport.ServerClient;
import bririria.testsupport.TestSupport;
import stubs.TerminalEnrolment;
import stubs.TerminalStandIn;

/** Fingerprint enrolment (SVT 80, 81, 82) from a client of the server's listener on a terminal stand-in. */
public class FingerEnrolmentTest {

    private static TerminalStandIn terminal, refusing;
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        TestSupport.clear("terminals", "terminals_group", "templates_fpc", "finger_terminal_relation", "cameras", "online_servers");
        terminal = new TerminalStandIn(0, 0, "admin", "secret");
        refusing = new TerminalStandIn(0, 0, "admin", "secret");
        TestSupport.sql("INSERT INTO terminals_group (id, name, path, mainEntry) VALUES (1, 'Gate', '/1/', 1)",
                "INSERT INTO terminals (id, name, username, password, ip, port, tg_id, terminal_type) VALUES (1, 'T1', 'admin', 'secret', '127.0.0.1:"
                        + terminal.getHttpPort() + "', " + terminal.getSvtPort() + ", 1, 2), (2, 'Off', 'admin', 'secret', '127.0.0.1:1', 1, 1, 2), (3, 'T3', 'admin', 'wrong', '127.0.0.1:"
                        + refusing.getHttpPort() + "', " + refusing.getSvtPort() + ", 1, 2)",
                "INSERT INTO finger_terminal_relation (id, t_id, position_in_terminal, correct_state, error_on_sync, state) VALUES (3, 1, 4, 0, 0, 1)");
        TestSupport.loadServerData(0, 0, 0);
        assertNotNull("time message", terminal.await('P', 0, 10000));
        assertNotNull("time message", refusing.await('P', 0, 10000));
        port = ServerClient.listen();
    }

    /** Sends the SVT command for the terminal; returns the answer that follows the -2 acknowledgement. */
    private static SVTMessage answer(int command, int terminalId) throws Exception {
        try (ServerClient c = ServerClient.svt(port, command, terminalId)) {
            assertEquals(-2, c.frame().getType());
            return c.frame();
        }
    }

    @Test
    public void fingerImageThenTemplateStoredAtAFreeSlot() throws Exception {
        SVTMessage image = answer(80, 1);
        assertEquals(83, image.getType());
        File png = new File(TestSupport.APP_DIR, "images/" + image.getDataAsString());
        // Command 80's answer data is the image file's name under the images folder; the PNG must
        // decode and be 160 pixels wide.
        assertEquals(160, ImageIO.read(png).getWidth());

        SVTMessage stored = answer(81, 1);
        assertEquals(83, stored.getType());
        byte[] learnt = TerminalEnrolment.of(terminal).slots().get(4);
        assertNotNull("template learnt at the free slot 4", learnt);
        try (ResultSet rs = TestSupport.connect().createStatement().executeQuery(
                "SELECT t.w_id, t.tpl, t.tpl_size, r.state FROM templates_fpc t, finger_terminal_relation r WHERE r.id = 3 AND t.id = "
                        + new String(stored.getData(), StandardCharsets.UTF_8))) {
            rs.next();
            assertArrayEquals(learnt, rs.getBytes(2));
            // Expects w_id 0 because no worker is attached yet, 1056 bytes of template, and the
            // relation state dropped from 1 to 0.
            assertEquals("0 1056 0", rs.getInt(1) + " " + rs.getInt(3) + " " + rs.getInt(4));
        }

        int skip = terminal.received().size();
        try (ServerClient c = ServerClient.svt(port, 82, 1)) {
            assertEquals(-2, c.frame().getType());
            assertNotNull("learn mode off", terminal.await(0x22, skip, 5000));
        }
        assertEquals("no finger after learn mode: empty template refused", 85, answer(81, 1).getType());
        try (ResultSet rs = TestSupport.connect().createStatement().executeQuery("SELECT COUNT(*) FROM templates_fpc")) {
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
    }

    @Test
    public void fingerImageRefusedByTheTerminal() throws Exception {
        assertEquals("wrong stored password: HTTP 401", 84, answer(80, 3).getType());
    }

    @Test
    public void offlineTerminalGivesNeitherImageNorTemplate() throws Exception {
        assertEquals(-1, answer(80, 2).getType());
        assertEquals("no template file from an unreachable terminal", 85, answer(81, 2).getType());
    }
}
