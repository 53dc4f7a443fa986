package bririria.Models;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * @name Wrapper class for storing objects (socket) that are involved in web communication for one active stream..
 * 
 */
public class LiveStreamReader {
    private SocketChannel webSocket;

    public LiveStreamReader(SocketChannel webSocket) {
        this.webSocket = webSocket;
    }
    
    /**
     * Write errors are swallowed and reported only through the false return.
     */
    public boolean sendMessage(String msg) {
        try {
            ByteBuffer mtoSend = WebSocket.setMessageData(msg);
            webSocket.write(mtoSend);
            return true;
        } catch (IOException ex) {}
        return false;
    }
    public void closeSocket() {
        // Errors on close are ignored, so calling this more than once does not throw.
        try {
            webSocket.close();
        } catch (IOException e) {
        }
    }
}
