package bririria.controllers;

public class AndroidNotificationSystem implements Runnable {

    public void addMessageToCue(String json) {
        throw new UnsupportedOperationException("not yet implemented");
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("not yet implemented");
    }
}
