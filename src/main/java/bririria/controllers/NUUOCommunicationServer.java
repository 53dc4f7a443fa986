/*
 * Forwards metadata text to a connected NUUO recorder. run() binds the port on all interfaces and
 * accepts connections in a loop. Each new connection replaces and closes the previous one.
 * sendMetadata writes to the current recorder. serverSocket and recorder are shared under this
 * object's lock. stopListening closes both, which makes the blocked accept throw and ends run();
 * run() also cleans up through stopListening after any other I/O error.
 */
package bririria.controllers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import svt.PassPro.helpers.Log;

/**
 * TCP server a NUUO video recorder connects to; the text of NUUOMetadataMessage goes to the last
 * recorder that connected. run() accepts until stopListening() closes the port.
 */
public class NUUOCommunicationServer implements Runnable {

    private final int port;
    private ServerSocket serverSocket = null;
    private Socket recorder = null;

    public NUUOCommunicationServer(int port) {
        this.port = port;
    }

    @Override
    public void run() {
        // Kept in a local so accept can block outside the lock, leaving sendMetadata and
        // stopListening free to take it.
        ServerSocket listener = null;
        try {
            synchronized (this) {
                listener = new ServerSocket();
                serverSocket = listener;
                // Must be set before bind; it lets a restart bind the port while old connections
                // linger.
                listener.setReuseAddress(true);
                listener.bind(new InetSocketAddress(port));
            }
            Log.logToConsole("NUUO server listening on port " + port);
            while (true) {
                // Blocks; a close from stopListening makes it throw, which ends the loop through
                // the catch.
                Socket client = listener.accept();
                Log.logToConsole("NUUO recorder connected: " + client.getRemoteSocketAddress());
                synchronized (this) {
                    // Only the newest recorder receives metadata.
                    closeRecorder();
                    recorder = client;
                }
            }
        } catch (IOException ex) {
            Log.logToFile_error("NUUO server on port " + port + " stopped: " + ex.getMessage());
        }
        // Safe after an earlier stopListening, since each field is null-checked.
        stopListening();
    }

    /**
     * @return false when no recorder is connected or the write fails
     */
    public synchronized boolean sendMetadata(String text) {
        if (recorder == null) {
            // Returns at once with no write attempt.
            return false;
        }
        try {
            OutputStream out = recorder.getOutputStream();
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        } catch (IOException ex) {
            Log.logToFile_error("NUUO recorder lost: " + ex.getMessage());
            // After a failed write, sends return false until a new recorder connects.
            closeRecorder();
            return false;
        }
    }

    public synchronized void stopListening() {
        closeRecorder();
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ex) {
            }
            // Cleared so a second call does nothing.
            serverSocket = null;
        }
    }

    /**
     * Callers must hold the lock; every call is made from a synchronized method or block.
     */
    private void closeRecorder() {
        if (recorder != null) {
            try {
                recorder.close();
            } catch (IOException ex) {
            }
            recorder = null;
        }
    }
}
