/*
 * Forwards event JSON to the Android push service. Producers call addMessageToCue, which drops the
 * message when notifications are disabled. The run() thread takes one message at a time and
 * reloads the manager and employee registration ids for each one. It wraps the message with those
 * ids and POSTs the result. A failed post is logged and the message is lost; an interrupt while
 * waiting ends the thread.
 */
package bririria.controllers;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import svt.PassPro.helpers.Log;
import svt.PassPro.helpers.SettingsFile;

import bririria.DataAccessLayer.AndroidDAO;

/**
 * Queue of the event messages for the Android applications: each is posted to the push service
 * (setting android_push_url) with the registration ids of the activated users.
 */
public class AndroidNotificationSystem implements Runnable {

    /**
     * Unbounded, so add never blocks or fails for capacity.
     */
    private final LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<>();

    public void addMessageToCue(String json) {
        // Checked when the message arrives: a message sent while disabled is discarded, not held.
        if (SettingsFile.isAndroidNotificationSystemEnabled()) {
            messages.add(json);
        }
    }

    @Override
    public void run() {
        Log.logToConsole("Android notification thread running...");
        AndroidDAO androidDAO = new AndroidDAO();
        while (true) {
            String json;
            try {
                json = messages.take();
            } catch (InterruptedException ex) {
                return;
            }
            List<String> ids = androidDAO.get_manager_RegistrationIds();
            // addAll needs the list returned for managers to be modifiable.
            ids.addAll(androidDAO.get_employee_RegistrationIds());
            if (!ids.isEmpty()) {
                // json is spliced in unparsed, so it must already be valid JSON: ids a and b give
                // {"registration_ids":["a","b"],"data":<json>}.
                sendPush("{\"registration_ids\":" + new Gson().toJson(ids) + ",\"data\":" + json + "}");
            }
        }
    }

    private void sendPush(String body) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(SettingsFile.getAndroidPushURL()).openConnection();
            con.setRequestMethod("POST");
            con.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Reading the status is what sends the request and waits for the reply; the code
            // itself is ignored, with no retry.
            con.getResponseCode();
            con.disconnect();
        } catch (IOException ex) {
            Log.logToFile_error("Android notification error: " + ex.getMessage());
        }
    }
}
