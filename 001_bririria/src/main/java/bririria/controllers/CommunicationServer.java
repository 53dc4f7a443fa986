package bririria.controllers;

import java.io.IOException;

public class CommunicationServer implements Runnable {

    public CommunicationServer(String name, String ip, int port, int baseGroupId, String mac, String version) {
    }

    public void start_server() throws IOException {
        throw new UnsupportedOperationException("not yet implemented");
    }

    @Override
    public void run() {
        throw new UnsupportedOperationException("not yet implemented");
    }

    public void stopListening() {
        throw new UnsupportedOperationException("not yet implemented");
    }
}
