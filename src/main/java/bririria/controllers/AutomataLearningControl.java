package bririria.controllers;

import java.io.IOException;
import java.nio.channels.SocketChannel;

import svt.PassPro.helpers.Log;

import bririria.Models.Terminal;
import bririria.server.ServerDataObjects;

/**
 * Card enrolment into a web client: puts the terminal into learn mode with the client's websocket,
 * so the terminal streams each card read to it. An unknown or offline terminal closes the client.
 */
public class AutomataLearningControl {

    public AutomataLearningControl(SocketChannel webSocket, int terminalId) throws IOException {
        Terminal t = ServerDataObjects.getInstance().Terminals.getTerminalObject(terminalId);
        if (t != null && t.isTCPConnected() && t.setFlagWebsocket(true) && t.set_terminalLearnMode(webSocket)) {
            Log.logToFile_notification("WS:" + webSocket.socket().getPort() + " learn mode started on terminal " + terminalId);
            return;
        }
        Log.logToFile_notification("WS:" + webSocket.socket().getPort() + " terminal " + terminalId + " offline, socket closed!");
        webSocket.close();
    }
}
