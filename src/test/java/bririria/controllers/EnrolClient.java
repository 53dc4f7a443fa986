package bririria.controllers;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import bririria.helpers.SVTMessage;

/** Test helper: the server's real listener, and its web and SVT clients. */
public class EnrolClient implements AutoCloseable {

    public final Socket socket;
    public final DataInputStream in;

    /** Starts a CommunicationServer on a free port of 127.0.0.1; returns the port. */
    public static int listen() throws IOException {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        CommunicationServer server = new CommunicationServer("h5", "127.0.0.1", port, 0, "00-00-00-00-00-05", "1.0");
        server.start_server();
        new Thread(server).start();
        return port;
    }

    private EnrolClient(int port) throws IOException {
        socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(5000);
        in = new DataInputStream(socket.getInputStream());
    }

    /** A web client after the handshake and the command {"command":command,"terminalId":terminalId}. */
    public static EnrolClient web(int port, int command, int terminalId) throws IOException {
        EnrolClient c = new EnrolClient(port);
        c.socket.getOutputStream().write(("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString("US-ASCII").endsWith("\r\n\r\n")) {
            head.write(c.in.readUnsignedByte());
        }
        byte[] data = ("{\"command\":" + command + ",\"terminalId\":" + terminalId + "}").getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x81);
        frame.write(0x80 | data.length);
        frame.write(new byte[4]);
        frame.write(data);
        c.socket.getOutputStream().write(frame.toByteArray());
        return c;
    }

    /** An SVT client that sent a frame of the given type with the terminal id (4 bytes, big-endian). */
    public static EnrolClient svt(int port, int type, int terminalId) throws IOException {
        EnrolClient c = new EnrolClient(port);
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
        byte[] data = new byte[len == 126 ? in.readUnsignedShort() : len];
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

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
