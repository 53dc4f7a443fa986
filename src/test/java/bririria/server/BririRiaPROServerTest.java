/*
 * Starts the server as its own Java process against the test database and checks how it behaves
 * while no licence is active. The class setup seeds event rows dated today and yesterday, writes a
 * config.ini with a free port into a temporary folder, and launches the server there. It then
 * polls that port until the server accepts connections, and teardown kills the process. Both tests
 * share that one process and the seeded rows: the first checks its registration and working
 * folder, the second its web replies.
 */
package bririria.server;

import static bririria.testsupport.ServerClient.reply;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import svt.PassPro.helpers.Constants;
import svt.PassPro.helpers.SettingsFile;

import bririria.testsupport.ServerClient;
import bririria.testsupport.TestSupport;

/** The server started as a user starts it, in its own process, with no licence. */
public class BririRiaPROServerTest {

    private static File dir;
    private static int port;
    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Emptying these tables first means the counts asserted later come only from the rows
        // inserted here.
        TestSupport.clear("online_servers", "events", "blocked_events", "failed_events");
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // Dates use the configured time zone so that "today" falls on the same day the server
        // counts. For example, events gets three rows, two dated today, so successfulEventCount is
        // expected to be 2.
        LocalDateTime now = LocalDateTime.now(ZoneId.of(SettingsFile.getTimeZone()));
        String today = now.format(f), yesterday = now.minusDays(1).format(f);
        String cols = " (term_id, tg_id, direction, w_id, wg_id, temp_id, type, time_s) VALUES ", row = "(1, 1, 1, 1, 1, 1, 1, '";
        TestSupport.sql("INSERT INTO events" + cols + row + today + "'), " + row + today + "'), " + row + yesterday + "')",
                "INSERT INTO blocked_events" + cols + row + today + "'), " + row + yesterday + "')",
                "INSERT INTO failed_events (t_id, direction, atTime) VALUES (1, 1, '" + today + "'), (1, 1, '" + yesterday + "')");
        port = ServerClient.freePort();
        dir = Files.createTempDirectory("server").toFile();
        // Constants.configFileName already points at the test config, because TestSupport's static
        // setup ran at the clear call above. The port swap only works if that file holds exactly
        // server_port=8081.
        String ini = new String(Files.readAllBytes(Paths.get(Constants.configFileName)), UTF_8).replace("server_port=8081", "server_port=" + port);
        Files.write(new File(dir, "config.ini").toPath(), ini.getBytes(UTF_8));
        // A stray file the server is expected to delete on start.
        new File(dir, "old.tmp").createNewFile();
        // The working directory is the temporary folder, so config.ini is read from there and the
        // server's files land there too. All output goes to out.txt.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                BririRiaPROServer.class.getName()).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
        // Retries every 200 ms for up to 60 s. It fails at once if the process has died.
        for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(200)) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException ex) {
                assertTrue("web port not open", System.currentTimeMillis() < end && server.isAlive());
            }
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // Waiting for the process to end makes sure the port and database are free before other
        // test classes run.
        server.destroyForcibly().waitFor();
    }

    @Test
    public void startRegistersOpensTheWebPortAndWaitsAtTheLicence() throws Exception {
        try (Connection c = TestSupport.connect();
                ResultSet rs = c.createStatement().executeQuery("SELECT server_local_port, server_extern_ipaddress, mac, server_version FROM online_servers WHERE name = 'server1'")) {
            assertTrue(rs.next());
            assertEquals(port, rs.getInt(1));
            assertEquals("127.0.0.1", rs.getString(2));
            assertFalse(rs.getString(3).isEmpty());
            assertTrue(rs.getString(4).startsWith("1.11."));
        }
        assertFalse(new File(dir, "old.tmp").exists());
        assertTrue(new File(dir, "db_check_result.txt").exists());
        assertTrue(new File(dir, "local.db").exists());
        JsonObject licence = JsonParser.parseString(reply(port, 75, 0)).getAsJsonObject();
        assertEquals("0", licence.get("is_license_active").getAsString());
        assertTrue(server.isAlive());
    }

    @Test
    public void webCommandsWhileWaitingAtTheLicence() throws Exception {
        // Command 0 gets its own request back as the reply.
        assertEquals("{\"command\":1,\"terminalId\":0}", reply(port, 0, 0));
        JsonObject status = JsonParser.parseString(reply(port, 77, 0)).getAsJsonObject();
        assertEquals(2, status.get("successfulEventCount").getAsInt());
        assertEquals(1, status.get("blockedEventCount").getAsInt());
        assertEquals(1, status.get("failedEventCount").getAsInt());
        assertFalse(status.get("isLicenseActive").getAsBoolean());
        assertEquals(0, status.get("baseGroupId").getAsInt());
        JsonObject state = JsonParser.parseString(reply(port, 78, 0)).getAsJsonObject();
        assertFalse(state.get("is_active").getAsBoolean());
        assertTrue(state.has("free_storage"));
        // For an unknown command the server closes the connection without replying, so reply
        // returns null.
        assertNull(reply(port, 99, 0));
    }
}
