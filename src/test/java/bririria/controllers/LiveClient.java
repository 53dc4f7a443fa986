package bririria.controllers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Predicate;

import bririria.server.ServerDataObjects;
import bririria.testsupport.TestSupport;
import svt.PassPro.helpers.Constants;

/**
 * Test helper: a WebSocket client of the real WebCommandHandler, whose channel is handed over as
 * the web listener does (non-blocking, once readable); plus the shared rows and settings.
 */
class LiveClient implements AutoCloseable {

    private final Socket socket;
    private final DataInputStream in;

    /** Connects, does the handshake and sends the web command. */
    LiveClient(int command) throws IOException {
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            server.bind(new InetSocketAddress("127.0.0.1", 0));
            socket = new Socket("127.0.0.1", ((InetSocketAddress) server.getLocalAddress()).getPort());
            socket.setSoTimeout(5000);
            SocketChannel ch = server.accept();
            ch.configureBlocking(false);
            socket.getOutputStream().write(("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            try (Selector sel = Selector.open()) {
                ch.register(sel, SelectionKey.OP_READ);
                sel.select(5000);
            }
            new Thread(new WebCommandHandler(ch)).start();
        }
        in = new DataInputStream(socket.getInputStream());
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString("US-ASCII").endsWith("\r\n\r\n")) {
            head.write(in.readUnsignedByte());
        }
        byte[] data = ("{\"command\":" + command + ",\"terminalId\":0}").getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[6 + data.length];
        frame[0] = (byte) 0x81;
        frame[1] = (byte) (0x80 | data.length);
        byte[] mask = {1, 2, 3, 4};
        System.arraycopy(mask, 0, frame, 2, 4);
        for (int i = 0; i < data.length; i++) {
            frame[6 + i] = (byte) (data[i] ^ mask[i % 4]);
        }
        socket.getOutputStream().write(frame);
    }

    /** The next text frame, or null once the server has closed the connection. */
    String next() throws IOException {
        int b = in.read();
        if (b < 0) {
            return null;
        }
        long len = in.readUnsignedByte() & 127;
        if (len == 126) {
            len = in.readUnsignedShort();
        } else if (len == 127) {
            len = in.readLong();
        }
        byte[] data = new byte[(int) len];
        in.readFully(data);
        return new String(data, StandardCharsets.UTF_8);
    }

    /** Reads frames until one matches, within 5 s. */
    JsonObject until(Predicate<JsonObject> match) throws IOException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            String frame = next();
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
    void awaitSubscribed() throws IOException {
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

    static String type(JsonObject o) {
        return o.get("eventType").getAsString();
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }

    /** Sets one line of the test config.ini. */
    static void setting(String key, String value) throws IOException {
        String ini = new String(Files.readAllBytes(Paths.get(Constants.configFileName)), StandardCharsets.UTF_8);
        ini = ini.replaceAll("(?m)^" + key + "=.*$", key + "=" + value);
        Files.write(Paths.get(Constants.configFileName), ini.getBytes(StandardCharsets.UTF_8));
    }

    /** Terminal group 1 with terminal 1 (nothing listens on its port), worker group 1, worker 1. */
    static void baseRows() throws Exception {
        TestSupport.clear("terminals_group", "terminals", "workers_group", "workers", "access_cards", "cameras",
                "holidays", "events", "blocked_events", "system_alert", "webuser_users", "android_clients");
        int closedPort;
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        TestSupport.sql("INSERT INTO terminals_group (id, name, mainEntry) VALUES (1, 'Gate', 1)",
                "INSERT INTO terminals (id, name, ip, port, tg_id, terminal_type) VALUES (1, 'T1', '127.0.0.1:" + closedPort + "', "
                        + closedPort + ", 1, 3)",
                "INSERT INTO workers_group (id, name, pontaj_group) VALUES (1, 'Office', 1)",
                "INSERT INTO workers (id, wg_id, name, nr_matricola) VALUES (1, 1, 'Ana Pop', 'M1')");
    }
}
