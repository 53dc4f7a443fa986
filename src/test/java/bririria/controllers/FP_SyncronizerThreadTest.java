package bririria.controllers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.sql.PreparedStatement;
import java.util.Map;

import org.junit.Test;

import bririria.server.ServerDataObjects;
import bririria.testsupport.TestSupport;
import stubs.TerminalEnrolment;
import stubs.TerminalStandIn;

/**
 * Fingerprint upload as web command 76 starts it once its reload is done (here TestSupport's load,
 * since the reload waits at the licence check).
 */
public class FP_SyncronizerThreadTest {

    @Test
    public void fingerprintTerminalsGetTheTemplatesOfWorkers() throws Exception {
        TestSupport.clear("terminals", "terminals_group", "workers", "templates_fpc", "cameras");
        TerminalStandIn finger = new TerminalStandIn(0, 0, "admin", "secret");
        TerminalStandIn card = new TerminalStandIn(0, 0, "admin", "secret");
        TestSupport.sql("INSERT INTO terminals_group (id, name, path, mainEntry) VALUES (1, 'Gate', '/1/', 1)",
                "INSERT INTO terminals (id, name, username, password, ip, port, tg_id, terminal_type) VALUES "
                        + "(1, 'F', 'admin', 'secret', '127.0.0.1:" + finger.getHttpPort() + "', " + finger.getSvtPort() + ", 1, 2), "
                        + "(2, 'C', 'admin', 'secret', '127.0.0.1:" + card.getHttpPort() + "', " + card.getSvtPort() + ", 1, 1)",
                "INSERT INTO workers (id, wg_id, name) VALUES (1, 1, 'Ana')");
        // Each template is filled with its own byte, 1, 71 and 141 (i * 70 + 1), so a template
        // stored under the wrong id fails the byte comparison.
        byte[][] tpl = {new byte[1056], new byte[1056], new byte[1056]};
        try (PreparedStatement st = TestSupport.connect().prepareStatement("INSERT INTO templates_fpc (id, w_id, tpl, tpl_size) VALUES (?, ?, ?, 1056)")) {
            for (int i = 0; i < 3; i++) {
                java.util.Arrays.fill(tpl[i], (byte) (i * 70 + 1));
                st.setInt(1, 5 + i);
                // Ids 5 and 6 get worker 1; id 7 gets w_id 0, which no workers row has.
                st.setInt(2, i < 2 ? 1 : 0);
                st.setBytes(3, tpl[i]);
                st.executeUpdate();
            }
        }
        TestSupport.loadServerData(0, 0, 0).start_fp_terminal_sync();
        // Waits at most 5 s; if the sync is still running then, the assertions below see only what
        // has arrived so far.
        ServerDataObjects.fp_sThread.join(5000);

        Map<Integer, byte[]> held = TerminalEnrolment.of(finger).templates();
        assertEquals("templates 5 and 6; 7 has no worker", "[5, 6]", new java.util.TreeSet<>(held.keySet()).toString());
        assertArrayEquals(tpl[0], held.get(5));
        assertArrayEquals(tpl[1], held.get(6));
        assertEquals("type 1 gets none", 0, TerminalEnrolment.of(card).templates().size());
    }
}
