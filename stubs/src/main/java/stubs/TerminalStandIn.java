// Stands in for a door terminal: the SVT link the server connects to (TCP), the terminal's web
// interface with Basic auth (/protect/reboot.cgi, /protect/eventdb.csv) and its UDP discovery
// answer on port 30609.
package stubs;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import bririria.helpers.SVTMessage;

/**
 * A door terminal: listens on its SVT port for the server, sends a ready message (type 1, count of
 * unsaved events, 2 bytes little-endian) on each connection and as the answer to each periodic
 * message (type 0), sends card, finger and alarm messages
 * on command and keeps and prints every frame the server sends.
 */
public class TerminalStandIn {

    public static final int DISCOVERY_PORT = 30609;

    /** The terminal's web interface; add pages with {@link #context}. */
    public final HttpServer http;
    /** Basic auth with the terminal's user and password, set on every context. */
    public final BasicAuthenticator authenticator;

    private final int svtPort;
    private final List<SVTMessage> received = new CopyOnWriteArrayList<>();
    private final List<String> events = new CopyOnWriteArrayList<>();
    private ServerSocket svtServer;
    private Thread acceptThread;
    private volatile Socket link;
    private DatagramSocket discovery;
    private int eventIndex = 0;
    private volatile int reboots = 0;

    /** Starts the SVT listener and the web interface; port 0 takes a free port. */
    public TerminalStandIn(int svtPort, int httpPort, String user, String password) throws IOException {
        svtServer = new ServerSocket(svtPort);
        this.svtPort = svtServer.getLocalPort();
        authenticator = new BasicAuthenticator("terminal") {
            @Override
            public boolean checkCredentials(String u, String p) {
                return user.equals(u) && password.equals(p);
            }
        };
        http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        context("/protect/reboot.cgi", this::reboot);
        context("/protect/eventdb.csv", this::eventDb);
        http.start();
        acceptLinks(svtServer);
        TerminalEnrolment.register(this);
    }

    /** Adds a page behind the terminal's Basic auth. */
    public HttpContext context(String path, HttpHandler handler) {
        HttpContext c = http.createContext(path, handler);
        c.setAuthenticator(authenticator);
        return c;
    }

    /** Sends a text answer with the given HTTP status. */
    public static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    public int getSvtPort() {
        return svtPort;
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getReboots() {
        return reboots;
    }

    public boolean isLinked() {
        return link != null;
    }

    /** Every frame the server sent, oldest first. */
    public List<SVTMessage> received() {
        return received;
    }

    /** Waits up to timeoutMs for a received frame of the given type not yet in the first skip frames. */
    public SVTMessage await(int type, int skip, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            for (int i = skip; i < received.size(); i++) {
                if (received.get(i).getType() == (byte) type) {
                    return received.get(i);
                }
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Sends a frame of the given type and payload on the server's link. */
    public synchronized void send(int type, byte[] data) throws IOException {
        Socket s = link;
        if (s == null) {
            throw new IOException("no server connected");
        }
        SVTMessage msg = new SVTMessage((byte) 0, (byte) 0, (byte) 1, (byte) type, (byte) data.length, data);
        s.getOutputStream().write(msg.to_ByteArray());
        s.getOutputStream().flush();
    }

    /** Card read (type 17). */
    public void sendCard(long number) throws IOException {
        sendCard(number, false);
    }

    /** Card read (type 17), or on the reader of the other direction (type 18). */
    public void sendCard(long number, boolean otherDirection) throws IOException {
        send(otherDirection ? 18 : 17, Long.toString(number).getBytes(StandardCharsets.US_ASCII));
    }

    /** Finger recognised at the given template index (type 16). */
    public void sendFinger(int index) throws IOException {
        send(16, Integer.toString(index).getBytes(StandardCharsets.US_ASCII));
    }

    /** Alarm of the given kind (type 19). */
    public void sendAlarm(int alarmType) throws IOException {
        send(19, new byte[]{(byte) alarmType});
    }

    /** Ready message with the count of unsaved events. */
    public void sendReady() throws IOException {
        int n = events.size();
        send(1, new byte[]{(byte) n, (byte) (n >> 8)});
    }

    /** Stores an unsaved event (a row of eventdb.csv) timed now, in UTC. */
    public synchronized void addEvent(int type, long cardNumber, int userId) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        events.add(++eventIndex + "," + f.format(new Date()) + "," + type + ",0," + cardNumber + "," + userId);
    }

    public List<String> events() {
        return events;
    }

    /** Drops the server's link and stops listening, as a terminal that is switched off. */
    public synchronized void stopListening() throws IOException {
        svtServer.close();
        closeLink();
        try {
            // the port is free once the accepting thread has left accept()
            acceptThread.join(2000);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /** Listens again on the same SVT port. */
    public synchronized void listen() throws IOException {
        if (svtServer.isClosed()) {
            svtServer = new ServerSocket(svtPort);
            acceptLinks(svtServer);
        }
    }

    /** Answers "Discover" datagrams on port 30609 with host, MAC and firmware lines. */
    public void startDiscovery(String host, String mac, String firmware) throws IOException {
        discovery = new DatagramSocket(DISCOVERY_PORT);
        byte[] answer = (host + "\r\n" + mac + "\r\n" + firmware + "\r\n").getBytes(StandardCharsets.US_ASCII);
        Thread t = new Thread(() -> {
            byte[] buf = new byte[256];
            while (!discovery.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    discovery.receive(p);
                    if (new String(buf, 0, p.getLength(), StandardCharsets.US_ASCII).startsWith("Discover")) {
                        discovery.send(new DatagramPacket(answer, answer.length, p.getSocketAddress()));
                    }
                } catch (IOException ex) {
                    // closed
                }
            }
        }, "terminal-discovery");
        t.setDaemon(true);
        t.start();
    }

    public void close() throws IOException {
        stopListening();
        http.stop(0);
        if (discovery != null) {
            discovery.close();
        }
    }

    private void closeLink() {
        Socket s = link;
        link = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ex) {
            }
        }
    }

    private void acceptLinks(ServerSocket server) {
        acceptThread = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    closeLink();
                    link = s;
                    System.out.println("Server connected from " + s.getRemoteSocketAddress());
                    readFrames(s);
                    sendReady();
                } catch (IOException ex) {
                    // listener closed
                }
            }
        }, "terminal-svt-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    private void readFrames(Socket s) {
        Thread t = new Thread(() -> {
            try {
                DataInputStream in = new DataInputStream(s.getInputStream());
                while (true) {
                    byte[] head = new byte[7];
                    in.readFully(head);
                    byte[] frame = Arrays.copyOf(head, 7 + (head[6] & 0xFF));
                    in.readFully(frame, 7, frame.length - 7);
                    SVTMessage msg = new SVTMessage();
                    if (!msg.parse_ByteArray(frame)) {
                        System.out.println("Bad frame: " + Arrays.toString(frame));
                        continue;
                    }
                    received.add(msg);
                    System.out.println("Frame from server: type 0x" + Integer.toHexString(msg.getType() & 0xFF)
                            + " data " + Arrays.toString(msg.getData()));
                    if (msg.getType() == 'Q') {
                        events.clear();
                    }
                    if (msg.getType() == 0) {
                        sendReady();
                    }
                }
            } catch (IOException ex) {
                if (link == s) {
                    link = null;
                }
                System.out.println("Server link closed");
            }
        }, "terminal-svt-read");
        t.setDaemon(true);
        t.start();
    }

    /** A reboot drops the link and listens again. */
    private void reboot(HttpExchange ex) throws IOException {
        reboots++;
        System.out.println("Reboot asked");
        stopListening();
        listen();
        reply(ex, 200, "OK");
    }

    private void eventDb(HttpExchange ex) throws IOException {
        StringBuilder csv = new StringBuilder();
        for (String row : events) {
            csv.append(row).append("\r\n");
        }
        ex.getResponseHeaders().set("Content-Type", "text/csv");
        reply(ex, 200, csv.toString());
    }

    /**
     * Arguments: SVT port, HTTP port, user, password [, host, MAC, firmware to answer discovery].
     * Commands on stdin: card N, card18 N, finger N, alarm N, event TYPE CARD USER, ready, quit.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.out.println("usage: TerminalStandIn SVT_PORT HTTP_PORT USER PASSWORD [HOST MAC FIRMWARE]");
            return;
        }
        TerminalStandIn t = new TerminalStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]), args[2], args[3]);
        if (args.length >= 7) {
            t.startDiscovery(args[4], args[5], args[6]);
        }
        System.out.println("Terminal on SVT port " + t.getSvtPort() + ", HTTP port " + t.getHttpPort());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] p = line.trim().split("\\s+");
            try {
                switch (p[0]) {
                    case "card": t.sendCard(Long.parseLong(p[1]), false); break;
                    case "card18": t.sendCard(Long.parseLong(p[1]), true); break;
                    case "finger": t.sendFinger(Integer.parseInt(p[1])); break;
                    case "alarm": t.sendAlarm(Integer.parseInt(p[1])); break;
                    case "event": t.addEvent(Integer.parseInt(p[1]), Long.parseLong(p[2]), Integer.parseInt(p[3])); break;
                    case "ready": t.sendReady(); break;
                    case "quit": t.close(); return;
                    case "": break;
                    default: System.out.println("commands: card N, card18 N, finger N, alarm N, event TYPE CARD USER, ready, quit");
                }
            } catch (IOException | RuntimeException ex) {
                System.out.println("Error: " + ex);
            }
        }
        t.close();
    }
}
