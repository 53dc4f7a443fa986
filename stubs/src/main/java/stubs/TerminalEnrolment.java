// Stands in for the enrolment side of a door terminal's web interface: the card upload,
// fingerprint learning and fingerprint upload pages, added to a TerminalStandIn's HTTP server.
package stubs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;

/**
 * The terminal's enrolment pages, all behind its Basic auth:
 * GET /protect/fingerimage.cgi takes a finger and answers its image (PNG);
 * GET /protect/template.cgi?position=N answers the 1056-byte template of that finger and keeps it
 * at slot N, or 1056 bytes of 0xFF when no finger was taken since the last learn-mode-off frame;
 * POST /protect/cards.cgi (card=N, repeated) replaces the card list;
 * POST /protect/fingers.cgi (id=N and tpl=base64, repeated in pairs) replaces the templates.
 */
public class TerminalEnrolment {

    public static final int TEMPLATE_SIZE = 1056;
    private static final Map<TerminalStandIn, TerminalEnrolment> ALL = new ConcurrentHashMap<>();

    private final TerminalStandIn terminal;
    private final Random random = new Random();
    private final List<String> cards = new CopyOnWriteArrayList<>();
    private final Map<Integer, byte[]> templates = new ConcurrentHashMap<>();
    private final Map<Integer, byte[]> slots = new ConcurrentHashMap<>();
    private BufferedImage finger;
    private int fingerFrame;

    private TerminalEnrolment(TerminalStandIn terminal) {
        this.terminal = terminal;
    }

    /** Adds the enrolment pages to the terminal's HTTP server. */
    public static void register(TerminalStandIn terminal) {
        TerminalEnrolment e = new TerminalEnrolment(terminal);
        ALL.put(terminal, e);
        terminal.context("/protect/fingerimage.cgi", e::fingerImage);
        terminal.context("/protect/template.cgi", e::template);
        terminal.context("/protect/cards.cgi", e::cardUpload);
        terminal.context("/protect/fingers.cgi", e::fingerUpload);
    }

    /** The enrolment side of a started terminal. */
    public static TerminalEnrolment of(TerminalStandIn terminal) {
        return ALL.get(terminal);
    }

    /** The card numbers last uploaded. */
    public List<String> cards() {
        return cards;
    }

    /** The templates last uploaded, by template id. */
    public Map<Integer, byte[]> templates() {
        return templates;
    }

    /** The templates learnt on this terminal, by slot. */
    public Map<Integer, byte[]> slots() {
        return slots;
    }

    /** A finger on the sensor: ridges around a random core. */
    private synchronized void fingerImage(HttpExchange ex) throws IOException {
        int w = 160, h = 200;
        double cx = 50 + random.nextInt(60), cy = 60 + random.nextInt(80), period = 6 + random.nextInt(5);
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double r = Math.hypot(x - cx, (y - cy) * 0.8);
                img.getRaster().setSample(x, y, 0, (int) (127 + 120 * Math.sin(2 * Math.PI * r / period)));
            }
        }
        finger = img;
        fingerFrame = terminal.received().size();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        System.out.println("Finger image taken (" + png.size() + " bytes)");
        send(ex, "image/png", png.toByteArray());
    }

    /** The template of the finger taken: its grey levels sampled on a grid; empty when none. */
    private synchronized void template(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getQuery();
        int position = Integer.parseInt(query.substring(query.indexOf('=') + 1));
        for (int i = fingerFrame; finger != null && i < terminal.received().size(); i++) {
            if (terminal.received().get(i).getType() == 0x22) {
                finger = null;
            }
        }
        byte[] tpl = new byte[TEMPLATE_SIZE];
        Arrays.fill(tpl, (byte) 0xFF);
        if (finger != null) {
            for (int i = 0; i < TEMPLATE_SIZE; i++) {
                tpl[i] = (byte) finger.getRaster().getSample(i % 32 * 5, i / 32 * 6, 0);
            }
            slots.put(position, tpl);
            System.out.println("Template learnt at slot " + position);
        } else {
            System.out.println("Template asked at slot " + position + " with no finger taken");
        }
        send(ex, "application/octet-stream", tpl);
    }

    private void cardUpload(HttpExchange ex) throws IOException {
        List<String> received = new ArrayList<>();
        for (String[] p : form(ex)) {
            if (p[0].equals("card")) {
                received.add(p[1]);
            }
        }
        cards.clear();
        cards.addAll(received);
        System.out.println("Cards received (" + received.size() + "): " + received);
        TerminalStandIn.reply(ex, 200, "OK");
    }

    private void fingerUpload(HttpExchange ex) throws IOException {
        Map<Integer, byte[]> received = new ConcurrentHashMap<>();
        Integer id = null;
        for (String[] p : form(ex)) {
            if (p[0].equals("id")) {
                id = Integer.valueOf(p[1]);
            } else if (p[0].equals("tpl") && id != null) {
                received.put(id, Base64.getDecoder().decode(p[1]));
            }
        }
        templates.clear();
        templates.putAll(received);
        received.forEach((i, t) -> System.out.println("Template received: id " + i + ", " + t.length + " bytes"));
        TerminalStandIn.reply(ex, 200, "OK");
    }

    /** The name/value pairs of a urlencoded form body. */
    private static List<String[]> form(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        List<String[]> pairs = new ArrayList<>();
        for (String p : body.split("&")) {
            if (!p.isEmpty()) {
                String[] kv = p.split("=", 2);
                pairs.add(new String[]{URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : ""});
            }
        }
        return pairs;
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
