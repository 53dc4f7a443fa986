// Stands in for the HTTP receivers outside the project: the live URL (setting live_url, which gets
// each live-view message as a POST body "JSONdata=<json>") and the Android push service (setting
// android_push_url, which gets a POST of {"registration_ids":[...],"data":<event json>}).
// It prints every request it receives and keeps its body for a caller in the same JVM.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class HttpReceiverStandIn {

    private final HttpServer server;
    private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();

    /** Listens on 127.0.0.1 at the given port (0 picks a free one). */
    public HttpReceiverStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The next received body (of a form, its JSONdata field decoded), or null after the wait. */
    public String next(long millis) throws InterruptedException {
        return received.poll(millis, TimeUnit.MILLISECONDS);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        // A body with no charset in its content type is read as ISO-8859-1.
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Charset cs = (type != null && type.toLowerCase().contains("charset=utf-8")) ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
        String body = new String(ex.getRequestBody().readAllBytes(), cs);
        if (body.startsWith("JSONdata=")) {
            // read as a form receiver does: the field ends at the next '&' and is URL-decoded
            body = URLDecoder.decode(body.substring("JSONdata=".length()).split("&")[0], StandardCharsets.UTF_8);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body);
        byte[] resp = "OK".getBytes(StandardCharsets.US_ASCII);
        ex.sendResponseHeaders(200, resp.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(resp);
        }
        received.add(body);
    }

    /** Usage: HttpReceiverStandIn [port] (default 8090). */
    public static void main(String[] args) throws IOException {
        HttpReceiverStandIn in = new HttpReceiverStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Receiving on " + in.getUrl());
    }
}
