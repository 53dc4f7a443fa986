/*
 * Starts one CommunicationServer for the class on a free port. online_servers is emptied and
 * terminals A and B point at a closed port. The tests talk to it as web and SVT clients, covering
 * web commands, a truncated websocket frame, an SVT acknowledgement with a reload, and a stop and
 * restart on the same port. The restart test reads back the row that records the server. The
 * static helpers svt and reloadWaitingIn are also used elsewhere: ApplicationModulesTest imports
 * reloadWaitingIn.
 */
package bririria.controllers;

import static bririria.testsupport.ServerClient.freePort;
import static bririria.testsupport.ServerClient.reply;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import bririria.server.ServerDataObjects;
import bririria.testsupport.ServerClient;
import bririria.testsupport.TestSupport;

public class CommunicationServerTest {

    private static int port;
    private static CommunicationServer server;
    private static Thread listener;

    @BeforeClass
    public static void startBehindTheLicence() throws Exception {
        TestSupport.clear("online_servers", "terminals", "terminals_group");
        // One closed port serves both terminals, so neither of them connects.
        int closed = freePort();
        TestSupport.sql("INSERT INTO terminals_group (id, name, path, mainEntry) VALUES (1, 'Main', '/1/', 1)",
                "INSERT INTO terminals (id, name, ip, port, tg_id, terminal_type) VALUES (5, 'A', '127.0.0.1:" + closed + "', "
                + closed + ", 1, 3), (6, 'B', '127.0.0.1:" + closed + "', " + closed + ", 1, 3)");
        TestSupport.loadServerData(0, 0, 0);
        port = freePort();
        // The name, local address, port, MAC and version given here are what the last test reads
        // back from online_servers.
        server = new CommunicationServer("h3", "127.0.0.1", port, 0, "AA-BB-CC-DD-EE-FF", "1.11.0.0");
        // start_server runs before the server is handed to a thread, and that thread serves until
        // stopListening.
        server.start_server();
        listener = new Thread(server);
        listener.start();
    }

    /** An SVT client: one frame of the given type; the 7 byte reply header, or null when none comes. */
    static byte[] svt(int type) throws IOException {
        try (ServerClient c = ServerClient.svt(port, type, 0)) {
            // Exactly the 7-byte header is read. A read timeout means no reply and returns null.
            byte[] reply = new byte[7];
            c.in.readFully(reply);
            return reply;
        } catch (SocketTimeoutException ex) {
            return null;
        }
    }

    /** Whether a thread entered from the caller's class waits in reload_DataArrays (at the licence). */
    static boolean reloadWaitingIn(String caller) throws InterruptedException {
        // Every thread's stack is polled for up to 8 s. A thread counts when it is inside
        // ServerDataObjects.reload_DataArrays and was entered through a method of caller. Once
        // such a thread is found, the result is whether the licence is inactive; if none appears,
        // the result is false.
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                List<String> frames = Arrays.stream(stack).map(f -> f.getClassName() + "." + f.getMethodName()).collect(Collectors.toList());
                if (frames.contains(ServerDataObjects.class.getName() + ".reload_DataArrays")
                        && frames.stream().anyMatch(f -> f.startsWith(caller + "."))) {
                    return !ServerDataObjects.license.is_license_active();
                }
            }
        }
        return false;
    }

    @Test
    public void webCommandsBehindTheLicence() throws Exception {
        // Terminal 6 is given status 9003 and must be the only terminal that command 72 lists.
        ServerDataObjects.getInstance().Terminals.getTerminalObject(6).setStatus(9003);
        assertEquals("{\"terminals\": [6]}", reply(port, 72, 0));
        // Command 0 is answered as command 1 with terminal id 0, and the unknown command 99 gets
        // no reply.
        assertEquals("{\"command\":1,\"terminalId\":0}", reply(port, 0, 0));
        assertNull(reply(port, 99, 0));
    }

    @Test
    public void webCommandWithoutClosingBraceClosesTheClient() throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(s.getInputStream());
            // Upgrade request with a fixed key; the reply headers are read byte by byte until the
            // blank line.
            s.getOutputStream().write(("GET / HTTP/1.1\r\nUpgrade: websocket\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            for (String head = ""; !head.endsWith("\r\n\r\n"); head += (char) in.readByte()) {
            }
            // one frame with a zero mask, so its payload {"command":0 goes as it is
            byte[] frame = "\u0081\u008c\0\0\0\0{\"command\":0".getBytes(StandardCharsets.ISO_8859_1);
            s.getOutputStream().write(frame);
            // read returning -1 means the server closed the connection.
            assertEquals(-1, in.read());
        }
    }

    @Test
    public void svtCommandsAckAndReloadBehindTheLicenceCheck() throws Exception {
        // SVT type 0 is answered with this 7-byte header. Type 66 gets no reply but starts a
        // reload entered from WebCommandHandler.
        assertArrayEquals(new byte[]{'[', ']', 0, 0, 1, 1, 0}, svt(0));
        assertNull(svt(66));
        assertTrue(reloadWaitingIn(WebCommandHandler.class.getName()));
    }

    @Test
    public void stoppedListenerFreesThePortAndStartsAgainOnIt() throws Exception {
        // stopListening must end the listener thread within 3 s and close the port, so a new
        // connection is refused.
        server.stopListening();
        listener.join(3000);
        assertFalse(listener.isAlive());
        try (Socket s = new Socket("127.0.0.1", port)) {
            throw new AssertionError("port still open");
        } catch (ConnectException expected) {
        }
        // The same server object is started again on the same port and answers as before.
        server.start_server();
        listener = new Thread(server);
        listener.start();
        assertEquals("{\"command\":1,\"terminalId\":0}", reply(port, 0, 0));
        // There is a single row for this server, holding the address, port, MAC and version it was
        // created with.
        try (Connection c = TestSupport.connect(); ResultSet rs = c.createStatement().executeQuery(
                "SELECT server_local_ipaddress, server_local_port, server_extern_ipaddress, mac, server_version FROM online_servers WHERE name = 'h3'")) {
            assertTrue(rs.next());
            assertEquals("127.0.0.1 " + port + " 127.0.0.1 AA-BB-CC-DD-EE-FF 1.11.0.0", rs.getString(1) + " " + rs.getInt(2) + " "
                    + rs.getString(3) + " " + rs.getString(4) + " " + rs.getString(5));
            assertFalse(rs.next());
        }
    }
}
