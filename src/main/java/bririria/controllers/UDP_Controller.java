package bririria.controllers;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import svt.PassPro.helpers.Log;

import bririria.Models.UdpBroadcastMessage;
import bririria.Models.WebSocket;
import bririria.server.ServerDataObjects;

/**
 * Broadcasts a discovery datagram on the local /24 network, sends each reply as JSON over the
 * given channel, and then closes that channel.
 */
public class UDP_Controller
{
    private final String hostAddress;
    private final int udpPort = 30609;
    private final String defaultUdpMessage = "Discover";

    private final SocketChannel webSocket;

    public UDP_Controller(final SocketChannel incomingWebSocket) throws IOException {
        webSocket = incomingWebSocket;
        String host = ServerDataObjects.getInstance().getServerIpAddress();
        String start = host.substring(0,host.lastIndexOf("."));
        hostAddress = start + ".255";
    }

    /**
     * The 5 s window runs from this call. A receive started late can still block for its own 5 s
     * timeout. The SocketTimeoutException that follows is an IOException, which ends the thread.
     * The socket is closed, and the finally block closes the channel, however the thread ends.
     */
    public void startBrodcast() {
        final long startTime = System.currentTimeMillis();
        Thread pingThread = new Thread(
                () -> {

                    byte[] udpBuffer = new byte[1024];
                    try (DatagramSocket udpBroadcastSocket = new DatagramSocket()) {
                        DatagramPacket udpBroadcastMessage = new DatagramPacket(defaultUdpMessage.getBytes(), defaultUdpMessage.getBytes().length, InetAddress.getByName(hostAddress), udpPort);
                        udpBroadcastSocket.setBroadcast(true);
                        udpBroadcastSocket.setSoTimeout(5000);
                        udpBroadcastSocket.send(udpBroadcastMessage);
                        while (System.currentTimeMillis() - startTime <= 5000) {
                            DatagramPacket receivedPacket = new DatagramPacket(udpBuffer, udpBuffer.length);
                            udpBroadcastSocket.receive(receivedPacket);
                            if (receivedPacket.getLength() > 0) {
                                String terminalIp = receivedPacket.getAddress().getHostAddress();
                                String terminalMsg = new String(udpBuffer, 0, receivedPacket.getLength());
                                UdpBroadcastMessage ubm = parseUdpMess(terminalMsg, terminalIp);
                                String json = new Gson().toJson(ubm);
                                send_ToWebSocket(json);
                                Log.logToConsole("Broadcast Response:" + terminalIp + ":" + terminalMsg);
                            }
                        }
                    } catch (IOException e) {
                        return;
                    }
                    finally  {
                        try {
                            webSocket.close();
                        } catch (IOException ex) {
                        }
                    }
                }, "UDP broadcaster");

        pingThread.start();
    }

    /**
     * Skips the write when the channel is not connected. A write failure ends the listener through
     * the IOException catch.
     */
    private void send_ToWebSocket(String mess) throws IOException {
        if(webSocket.isConnected()) {
            ByteBuffer mtoSend = WebSocket.setMessageData(mess);
            webSocket.write(mtoSend);
        }
    }

    /**
     * Reads the reply as CRLF-separated lines: hostname, then MAC (or "" without a separator), then
     * firmware only when there are more than three parts. "a\r\nb\r\nc\r\n" gives four parts, the
     * last empty, so fw "c". "a\r\nb\r\nc" alone gives three parts, so fw stays "".
     */
    private UdpBroadcastMessage parseUdpMess(String data, String ip){
        String [] parts = data.split("\r\n", -1);
        String hostname = parts[0];
        String mac = parts.length > 1 ? parts[1] : "";
        String fw = "";
        if(parts.length > 3){
            fw = parts[2];
        }
        return new UdpBroadcastMessage(ip, hostname, mac,fw);
    }
}
