package bririria.controllers;

import bririria.messages.AlertObject;

public class AlertsProcessor implements Runnable {

    public void add_new_alert(AlertObject alert) {
        throw new UnsupportedOperationException("not yet implemented");
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("not yet implemented");
    }
}
