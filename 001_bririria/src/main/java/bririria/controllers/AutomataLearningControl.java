package bririria.controllers;

import java.nio.channels.SocketChannel;

public class AutomataLearningControl {

    public AutomataLearningControl(SocketChannel webSocket, int terminalId) {
        throw new UnsupportedOperationException("not yet implemented");
    }
}
