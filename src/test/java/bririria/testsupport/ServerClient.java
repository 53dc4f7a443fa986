package bririria.testsupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Predicate;

import bririria.controllers.CommunicationServer;
import bririria.helpers.SVTMessage;
import bririria.server.ServerDataObjects;

/**
 * Test helper: the server's real listener, and its web (WebSocket) and SVT clients; plus the rows
 * and settings the live view tests share.
 */
public class ServerClient implements AutoCloseable {

    private static int listening;

    public final Socket socket;
    public final DataInputStream in;

    private ServerClient(int port) throws IOException {
        socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(5000);
        in = new DataInputStream(socket.getInputStream());
    }

    /** A port nothing listens on. */
    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts a CommunicationServer on a free port of 127.0.0.1, once per JVM; returns the port. */
    public static synchronized int listen() throws IOException {
        if (listening == 0) {
            int port = freePort();
            CommunicationServer server = new CommunicationServer("h5", "127.0.0.1", port, 0, "00-00-00-00-00-05", "1.0");
            server.start_server();
            new Thread(server).start();
            listening = port;
        }
        return listening;
    }

    /** A web client after the handshake and the masked command {"command":command,"terminalId":terminalId}. */
    public static ServerClient web(int port, int command, int terminalId) throws IOException {
        ServerClient c = new ServerClient(port);
        c.socket.getOutputStream().write(("GET / HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        StringBuilder head = new StringBuilder();
        while (head.indexOf("\r\n\r\n") < 0) {
            head.append((char) c.in.readByte());
        }
        assertTrue(head.toString(), head.indexOf("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=") > 0);
        byte[] data = ("{\"command\":" + command + ",\"terminalId\":" + terminalId + "}").getBytes(StandardCharsets.UTF_8);
        byte[] mask = {0x11, 0x22, 0x33, 0x44};
        ByteBuffer frame = ByteBuffer.allocate(6 + data.length).put((byte) 0x81).put((byte) (0x80 | data.length)).put(mask);
        for (int i = 0; i < data.length; i++) {
            frame.put((byte) (data[i] ^ mask[i % 4]));
        }
        c.socket.getOutputStream().write(frame.array());
        return c;
    }

    /** The reply to a web command, after which the server closes the client; null when it closes without one. */
    public static String reply(int port, int command, int terminalId) throws IOException {
        try (ServerClient c = web(port, command, terminalId)) {
            String text = c.text();
            assertEquals("the handler closes the socket", -1, c.in.read());
            return text;
        }
    }

    /** An SVT client that sent a frame of the given type with the terminal id (4 bytes, big-endian). */
    public static ServerClient svt(int port, int type, int terminalId) throws IOException {
        ServerClient c = new ServerClient(port);
        c.socket.getOutputStream().write(new SVTMessage((byte) 0, (byte) 0, (byte) 1, (byte) type, (byte) 4,
                ByteBuffer.allocate(4).putInt(terminalId).array()).to_ByteArray());
        return c;
    }

    /** The next web text frame; null once the server closed the client. */
    public String text() throws IOException {
        if (in.read() < 0) {
            return null;
        }
        int len = in.readUnsignedByte() & 127;
        byte[] data = new byte[len == 126 ? in.readUnsignedShort() : len == 127 ? (int) in.readLong() : len];
        in.readFully(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    /** The next SVT frame; null when the server closed the client or sent nothing for 5 s. */
    public SVTMessage frame() throws IOException {
        byte[] head = new byte[7];
        try {
            if (in.read(head, 0, 1) < 0) {
                return null;
            }
        } catch (SocketTimeoutException ex) {
            return null;
        }
        in.readFully(head, 1, 6);
        byte[] all = new byte[7 + head[6]];
        System.arraycopy(head, 0, all, 0, 7);
        in.readFully(all, 7, head[6]);
        SVTMessage m = new SVTMessage();
        m.parse_ByteArray(all);
        return m;
    }

    /** Reads text frames until one matches, within 5 s. */
    public JsonObject until(Predicate<JsonObject> match) throws IOException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            String frame = text();
            if (frame == null) {
                throw new IOException("closed");
            }
            JsonObject o = JsonParser.parseString(frame).getAsJsonObject();
            if (match.test(o)) {
                return o;
            }
        }
        throw new SocketTimeoutException("no match");
    }

    /** Waits until the live view has taken this client as a reader (command 67). */
    public void awaitSubscribed() throws IOException {
        socket.setSoTimeout(300);
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            ServerDataObjects.liveEvents.addNormal_message("ping");
            try {
                until(o -> "ping".equals(o.has("message") ? o.get("message").getAsString() : null));
                break;
            } catch (SocketTimeoutException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
        socket.setSoTimeout(5000);
    }

    public static String type(JsonObject o) {
        return o.get("eventType").getAsString();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    /** Sets one line of the test config.ini. */
    public static void setting(String key, String value) throws IOException {
        Path config = Paths.get(TestSupport.APP_DIR.getPath(), "config.ini");
        String ini = new String(Files.readAllBytes(config), StandardCharsets.UTF_8);
        ini = ini.replaceAll("(?m)^" + key + "=.*$", key + "=" + value);
        Files.write(config, ini.getBytes(StandardCharsets.UTF_8));
    }

    /** Terminal group 1 with terminal 1 (nothing listens on its port), worker group 1, worker 1. */
    public static void baseRows() throws Exception {
        TestSupport.clear("terminals_group", "terminals", "workers_group", "workers", "access_cards", "cameras",
                "holidays", "events", "blocked_events", "system_alert", "webuser_users", "android_clients");
        int closedPort = freePort();
        TestSupport.sql("INSERT INTO terminals_group (id, name, mainEntry) VALUES (1, 'Gate', 1)",
                "INSERT INTO terminals (id, name, ip, port, tg_id, terminal_type) VALUES (1, 'T1', '127.0.0.1:" + closedPort + "', "
                        + closedPort + ", 1, 3)",
                "INSERT INTO workers_group (id, name, pontaj_group) VALUES (1, 'Office', 1)",
                "INSERT INTO workers (id, wg_id, name, nr_matricola) VALUES (1, 1, 'Ana Pop', 'M1')");
    }
}
