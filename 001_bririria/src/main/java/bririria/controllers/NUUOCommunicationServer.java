package bririria.controllers;

public class NUUOCommunicationServer implements Runnable {

    public NUUOCommunicationServer(int port) {
        throw new UnsupportedOperationException("not yet implemented");
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public boolean sendMetadata(String text) {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public void stopListening() {
        throw new UnsupportedOperationException("not yet implemented");
    }
}
