/*
 * Subscribes a web client with command 67 to the server's live events. It checks that each kind of
 * message reaches both that client and an HTTP receiver set as the live_url setting. Messages are
 * keyed by their type field, and ping messages are skipped. The map the client collects must equal
 * the map posted to the receiver. One receiver, live event server and notification server are
 * started for the class and reused by all tests, while each test reloads the server data itself.
 */
package bririria.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import bririria.Models.Event;
import bririria.helpers.AlertTexts;
import bririria.messages.AlertObject;
import bririria.server.ServerDataObjects;
import bririria.testsupport.ServerClient;
import bririria.testsupport.TestSupport;
import stubs.HttpReceiverStandIn;

public class LiveViewProcessorTest {

    private static HttpReceiverStandIn liveUrl;

    @BeforeClass
    public static void start() throws Exception {
        ServerClient.baseRows();
        // Port 0 lets the receiver take any free port; its URL is stored as live_url before the
        // servers start.
        liveUrl = new HttpReceiverStandIn(0);
        ServerClient.setting("live_url", liveUrl.getUrl());
        ServerDataObjects.startLiveEventServer();
        ServerDataObjects.startNotificationServer();
    }

    @AfterClass
    public static void stop() {
        liveUrl.stop();
    }

    @Test
    public void aSubscribedClientAndTheLiveUrlGetEveryKindOfMessage() throws Exception {
        TestSupport.loadServerData(0, 1, 0);
        try (ServerClient client = ServerClient.web(ServerClient.listen(), 67, 0)) {
            client.awaitSubscribed();
            Event granted = new Event(1, 1, 1, 1, 1, 55, 0, 1);
            granted.insertIntoDB(true);
            Event unknown = new Event(1, 1, 1, 0, 0, 0, 0, 1);
            // The unknown card's message carries the event's image id string as eventId, not a
            // database id.
            ServerDataObjects.liveEvents.addUnauthorized_message("Unknown card", 1, unknown.get_imageIdString());
            ServerDataObjects.liveEvents.addAccessControll_blocked_message(new Event(1, 1, 1, 1, 1, 55, 0, 1), "Blocked worker", 4);
            ServerDataObjects.alerts.add_new_alert(new AlertObject(3, AlertTexts.getAlertMessage(3), 1, 1));
            ServerDataObjects.liveEvents.addImageToLiveview(granted.get_imageIdString(), "AAAA");

            Map<String, JsonObject> got = new HashMap<>();
            // Keying by type keeps one message per kind, so the loop ends once the five kinds 1,
            // 2, 3, 5 and 6 have each arrived; a repeat of a kind overwrites the earlier one.
            while (got.size() < 5) {
                JsonObject o = client.until(m -> !m.toString().contains("\"ping\""));
                got.put(ServerClient.type(o), o);
            }
            assertEquals(String.valueOf(granted.getInsertedId()), got.get("1").get("eventId").getAsString());
            assertEquals("Ana Pop", got.get("1").get("workerName").getAsString());
            assertEquals("T1", got.get("1").get("terminalName").getAsString());
            assertEquals(unknown.get_imageIdString(), got.get("2").get("eventId").getAsString());
            assertEquals("Blocked worker", got.get("3").get("message").getAsString());
            assertEquals("Door has been forced open", got.get("5").get("message").getAsString());
            assertEquals("data:image/jpeg;base64,AAAA", got.get("6").get("eventImage").getAsString());

            // Comparing whole maps checks that the live URL got the same JSON, field for field, as
            // the subscribed client.
            assertEquals(got, posted(5));
        }
    }

    /** The next n kinds of message the live URL receives. */
    private static Map<String, JsonObject> posted(int n) throws InterruptedException {
        Map<String, JsonObject> posted = new HashMap<>();
        long end = System.currentTimeMillis() + 5000;
        // Polls in 500 ms steps until n kinds are in or 5 s pass; a shorter map then fails the
        // caller's equality check.
        while (posted.size() < n && System.currentTimeMillis() < end) {
            String body = liveUrl.next(500);
            if (body != null && !body.contains("\"ping\"")) {
                JsonObject o = JsonParser.parseString(body).getAsJsonObject();
                posted.put(ServerClient.type(o), o);
            }
        }
        return posted;
    }

    @Test
    public void quotesBackslashPlusAmpersandAndNonLatinTextArriveIntact() throws Exception {
        // The Java literal passes two backslashes to the SQL, which the database reads as one, so
        // the stored name is Ion "Ionel" \ Pop, as later asserted for workerName.
        TestSupport.sql("INSERT INTO workers (id, wg_id, name, nr_matricola) VALUES (2, 1, 'Ion \"Ionel\" \\\\ Pop', 'M2')");
        TestSupport.loadServerData(0, 1, 0);
        String text = "Gate \"B\" \\ 1+1 & \u00eenchis \u0218\u20ac";
        try (ServerClient client = ServerClient.web(ServerClient.listen(), 67, 0)) {
            client.awaitSubscribed();
            ServerDataObjects.liveEvents.addNormal_message(text);
            ServerDataObjects.liveEvents.addAccessControll_blocked_message(new Event(1, 1, 1, 2, 1, 56, 0, 1), text, 4);
            // The '+' and '/' of the base64 text must reach the data URL unchanged.
            ServerDataObjects.liveEvents.addImageToLiveview("1_1_1", "A+B/");

            Map<String, JsonObject> got = new HashMap<>();
            while (got.size() < 3) {
                JsonObject o = client.until(m -> !m.toString().contains("\"ping\""));
                got.put(ServerClient.type(o), o);
            }
            assertEquals(text, got.get("5").get("message").getAsString());
            assertEquals(text, got.get("3").get("message").getAsString());
            assertEquals("Ion \"Ionel\" \\ Pop", got.get("3").get("workerName").getAsString());
            assertEquals("data:image/jpeg;base64,A+B/", got.get("6").get("eventImage").getAsString());
            assertEquals(got, posted(3));
        }
    }

    @Test
    public void withoutLiveviewOrRandomControllModuleTheSubscriptionIsRefused() throws Exception {
        // With all three loadServerData arguments at 0, command 67 gets no reply and the call
        // returns null.
        TestSupport.loadServerData(0, 0, 0);
        assertNull(ServerClient.reply(ServerClient.listen(), 67, 0));
    }
}
