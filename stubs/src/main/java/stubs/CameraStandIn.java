// Stands in for an IP camera: the HTTP snapshot URL (http://stream_ip:stream_port + stream_link,
// Basic auth) that bririria.Models.ImageItem downloads once per second for each camera.
package stubs;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * HTTP server on 127.0.0.1 that answers every GET carrying the right Basic credentials with a
 * freshly drawn 640x480 JPEG (frame number and time), and 401 otherwise.
 *
 * Usage: java -cp target/bririria-1.0.jar stubs.CameraStandIn PORT USER PASSWORD
 */
public class CameraStandIn {

    private final HttpServer server;
    private final String expectedAuth;
    private final AtomicInteger frames = new AtomicInteger();

    public CameraStandIn(int port, String user, String password) throws IOException {
        expectedAuth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Number of snapshots served so far. */
    public int getFrameCount() {
        return frames.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!expectedAuth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"camera\"");
                ex.sendResponseHeaders(401, -1);
                return;
            }
            byte[] jpeg = drawFrame(frames.incrementAndGet());
            ex.getResponseHeaders().set("Content-Type", "image/jpeg");
            ex.sendResponseHeaders(200, jpeg.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(jpeg);
            }
        } finally {
            ex.close();
        }
    }

    private static byte[] drawFrame(int frame) throws IOException {
        BufferedImage img = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((frame % 60) / 60f, 0.5f, 0.6f)));
        g.fillRect(0, 0, 640, 480);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 36));
        g.drawString("Frame " + frame, 40, 200);
        g.drawString(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()), 40, 260);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        CameraStandIn cam = new CameraStandIn(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Camera stand-in on http://127.0.0.1:" + cam.getPort() + "/ (any path)");
    }
}
