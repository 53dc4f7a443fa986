/*
 * Drives alerts from creation to every outlet. Four alerts are added through
 * ServerDataObjects.alerts the way different sources build them, and then three readers check
 * them. A request with code 77 on the listener polls a summary until the last alert appears. A
 * client subscribed with code 67 watches live messages. The system_alert table is read for the
 * stored rows. Both servers are started after loadServerData, and the watcher is subscribed before
 * any alert is added.
 */
package bririria.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import bririria.helpers.AlertTexts;
import bririria.helpers.SVTMessage;
import bririria.messages.AlertObject;
import bririria.server.ServerDataObjects;
import bririria.testsupport.ServerClient;
import bririria.testsupport.TestSupport;

public class AlertsProcessorTest {

    @Test
    public void alertsAreStoredReportedAsLastAndShownWhenMeantForTheLiveView() throws Exception {
        ServerClient.baseRows();
        TestSupport.loadServerData(0, 1, 0);
        ServerDataObjects.startLiveEventServer();
        ServerDataObjects.startNotificationServer();
        // awaitSubscribed returns once the subscription is in place, so live messages sent by the
        // alerts below reach this client.
        try (ServerClient watcher = ServerClient.web(ServerClient.listen(), 67, 0)) {
            watcher.awaitSubscribed();
            // as Terminal (alarm message 19 carrying alarm 3, lost link), Camera and GlobalTimer make them
            ServerDataObjects.alerts.add_new_alert(new AlertObject(new SVTMessage((byte) 0, (byte) 0, (byte) 1, (byte) 19, (byte) 1, new byte[]{3}), 1, 1));
            ServerDataObjects.alerts.add_new_alert(new AlertObject(16, "Lost connection with T1", 1, 1));
            ServerDataObjects.alerts.add_new_alert(new AlertObject(17, "Lost connection with camera 'C1(127.0.0.1)'!", 0, 1));
            // The text is built from AlertTexts for type 18 plus a suffix, and the summary must
            // report exactly this text as its last alert.
            ServerDataObjects.alerts.add_new_alert(new AlertObject(18, AlertTexts.getAlertMessage(18) + ": [/]", 0, 0));

            // Alerts are handled asynchronously, so the summary is polled for up to 5 s. The loop
            // ends only once the reported last alert has type 18, the final one added, so earlier
            // alerts shown as last do not end it.
            JsonObject last = null;
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end && (last == null || last.get("type").getAsInt() != 18)) {
                JsonObject s = JsonParser.parseString(ServerClient.reply(ServerClient.listen(), 77, 0)).getAsJsonObject();
                // A reply without lastAlert resets last to null, which keeps the loop polling.
                last = s.has("lastAlert") ? s.getAsJsonObject("lastAlert") : null;
            }
            assertEquals(AlertTexts.getAlertMessage(18) + ": [/]", last.get("msg").getAsString());
            // A plain live message sent after the alerts marks the end of what the watcher should
            // receive.
            ServerDataObjects.liveEvents.addNormal_message("end");
            // Ping frames are skipped. The first real message is the terminal alarm's text and the
            // next one is the end marker, so of the four alerts only that one reaches the live
            // view.
            assertEquals("Door has been forced open", watcher.until(o -> !o.toString().contains("\"ping\"")).get("message").getAsString());
            assertEquals("end", watcher.until(o -> !o.toString().contains("\"ping\"")).get("message").getAsString());
        }
        try (Connection c = TestSupport.connect(); Statement st = c.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT type, terminal_id, terminal_group_id, time FROM system_alert ORDER BY id");
            // Rows are expected in insert order as type, terminal_id and terminal_group_id.
            int[][] expected = {{3, 1, 1}, {16, 1, 1}, {17, 0, 1}, {18, 0, 0}};
            for (int[] row : expected) {
                rs.next();
                assertEquals(row[0], rs.getInt(1));
                assertEquals(row[1], rs.getInt(2));
                assertEquals(row[2], rs.getInt(3));
                // The time column holds epoch seconds, so it is compared with the current second
                // and must be within a minute.
                assertTrue(Math.abs(System.currentTimeMillis() / 1000 - rs.getInt(4)) < 60);
            }
            // There are exactly four rows, so no alert was stored twice.
            assertFalse(rs.next());
        }
    }
}
