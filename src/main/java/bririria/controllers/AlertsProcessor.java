package bririria.controllers;

import java.util.concurrent.LinkedBlockingQueue;

import svt.PassPro.helpers.Log;

import bririria.DataAccessLayer.SystemAlertDAO;
import bririria.messages.AlertObject;
import bririria.server.ServerDataObjects;

/**
 * Queue of the system alerts: each is stored, kept as the last alert and, when its type is one for
 * it, shown in the live view.
 */
public class AlertsProcessor implements Runnable {

    private final LinkedBlockingQueue<AlertObject> alerts = new LinkedBlockingQueue<>();

    public void add_new_alert(AlertObject alert) {
        alerts.add(alert);
    }

    @Override
    public void run() {
        Log.logToConsole("Alert sender thread running...");
        SystemAlertDAO alertDAO = new SystemAlertDAO();
        while (true) {
            AlertObject alert;
            try {
                alert = alerts.take();
            } catch (InterruptedException ex) {
                return;
            }
            alertDAO.insertSystemAlert(alert);
            ServerDataObjects.getInstance().lastAlert = alert;
            if (alert.should_send_for_liveview()) {
                ServerDataObjects.liveEvents.addNormal_message(alert.getMsg());
            }
        }
    }
}
