package bririria.controllers;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

import svt.PassPro.helpers.Log;

import bririria.DataAccessLayer.ServerInfoDAO;

/**
 * Listens for web and SVT clients on the server's address and hands each client, once it has sent
 * something, to a WebCommandHandler thread, which closes it.
 */
public class CommunicationServer implements Runnable {

    private final String name;
    private final String ip;
    private final int port;
    private final int baseGroupId;
    private final String mac;
    private final String version;
    private ServerSocketChannel serverChannel = null;
    private Selector selector = null;

    public CommunicationServer(String name, String ip, int port, int baseGroupId, String mac, String version) {
        this.name = name;
        this.ip = ip;
        this.port = port;
        this.baseGroupId = baseGroupId;
        this.mac = mac;
        this.version = version;
    }

    /**
     * Binds the listener and registers this server in online_servers; the configured IP is also
     * the external one.
     */
    public void start_server() throws IOException {
        ServerSocketChannel channel = ServerSocketChannel.open();
        try {
            channel.bind(new InetSocketAddress(ip, port));
        } catch (IOException ex) {
            channel.close();
            throw ex;
        }
        channel.configureBlocking(false);
        selector = Selector.open();
        channel.register(selector, SelectionKey.OP_ACCEPT);
        serverChannel = channel;
        new ServerInfoDAO().insertServerInformation(name, ip, port, baseGroupId, mac, ip, version);
        Log.logToFile_notification("Listening on " + ip + ":" + port);
    }

    /**
     * Blocks while the listener is open. Accepted clients stay non-blocking; a readable one is
     * taken off the selector and handed over.
     */
    @Override
    public void run() {
        try {
            while (selector != null && selector.isOpen()) {
                selector.select();
                Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
                while (keys.hasNext()) {
                    SelectionKey key = keys.next();
                    keys.remove();
                    if (!key.isValid()) {
                        continue;
                    }
                    if (key.isAcceptable()) {
                        SocketChannel client = serverChannel.accept();
                        if (client != null) {
                            client.configureBlocking(false);
                            client.register(selector, SelectionKey.OP_READ);
                        }
                    } else if (key.isReadable()) {
                        key.cancel();
                        new Thread(new WebCommandHandler((SocketChannel) key.channel())).start();
                    }
                }
            }
        } catch (IOException | ClosedSelectorException ex) {
            Log.logToFile_error("Listener stopped: " + ex.getMessage());
        }
    }

    /**
     * Closes the listener, so run() ends and the port is free.
     */
    public void stopListening() {
        try {
            if (selector != null) {
                selector.close();
            }
            if (serverChannel != null) {
                serverChannel.close();
            }
        } catch (IOException ex) {
            Log.logToFile_error("Can't close listener: " + ex.getMessage());
        }
    }
}
