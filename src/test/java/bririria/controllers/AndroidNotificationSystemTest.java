/*
 * Tests the push side of AndroidNotificationSystem. With notifications on, storing an event sends
 * one JSON request to the configured push URL. With them off, nothing is queued. The first test
 * points the android_push_url setting at an HttpReceiverStandIn and parses the body that receiver
 * gets. Both settings are written before loadServerData and before the live event server starts.
 */
package bririria.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Collection;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

import bririria.Models.Event;
import bririria.server.ServerDataObjects;
import bririria.testsupport.ServerClient;
import bririria.testsupport.TestSupport;
import stubs.HttpReceiverStandIn;

public class AndroidNotificationSystemTest {

    @Test
    public void everyStoredEventIsPushedToTheActivatedUsersDevices() throws Exception {
        ServerClient.baseRows();
        // User 1 is activated and user 2 is not. Only user 1's two registration ids, one per app
        // type, may be sent, and off-2 must be left out.
        TestSupport.sql("INSERT INTO webuser_users (id, w_id, activated) VALUES (1, 1, 1), (2, 1, 0)",
                "INSERT INTO android_clients (registration_id, webuser_id, app_type) VALUES ('mgr-1', 1, 1), ('emp-1', 1, 2), ('off-2', 2, 1)");
        HttpReceiverStandIn push = new HttpReceiverStandIn(0);
        try {
            ServerClient.setting("android_notifications", "true");
            ServerClient.setting("android_push_url", push.getUrl());
            TestSupport.loadServerData(0, 0, 0);
            ServerDataObjects.startLiveEventServer();
            Event ev = new Event(1, 1, 1, 1, 1, 55, 0, 1);
            // Storing the event is what starts the push. The request body is then awaited for up
            // to 5 s.
            ev.insertIntoDB(true);
            JsonObject sent = JsonParser.parseString(push.next(5000)).getAsJsonObject();
            assertEquals("[\"mgr-1\",\"emp-1\"]", sent.get("registration_ids").toString());
            // The pushed eventId must equal the database id produced by the insert.
            assertEquals(String.valueOf(ev.getInsertedId()), sent.getAsJsonObject("data").get("eventId").getAsString());
            assertEquals("Ana Pop", sent.getAsJsonObject("data").get("workerName").getAsString());
        } finally {
            // Stopping the receiver in finally frees its port even when an assert fails.
            push.stop();
        }
    }

    @Test
    public void nothingIsQueuedWhileNotificationsAreOff() throws Exception {
        ServerClient.setting("android_notifications", "false");
        AndroidNotificationSystem android = new AndroidNotificationSystem();
        android.addMessageToCue("{}");
        // messages is private, so reflection reads the queue to show that addMessageToCue dropped
        // the message while notifications were off.
        Field messages = AndroidNotificationSystem.class.getDeclaredField("messages");
        messages.setAccessible(true);
        assertTrue(((Collection<?>) messages.get(android)).isEmpty());
    }
}
