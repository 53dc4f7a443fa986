package bririria.controllers;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.google.gson.Gson;

import bririria.Models.UdpBroadcastMessage;
import bririria.testsupport.TestSupport;
import stubs.TerminalStandIn;

public class UDP_ControllerTest {

    /** Web command 69 broadcasts "Discover" on the server's /24 and sends each answer as JSON. */
    @Test
    public void discoveryAnswersReachTheWebClient() throws Exception {
        TestSupport.clear("terminals", "online_servers");
        TestSupport.loadServerData(0, 0, 0);
        TerminalStandIn terminal = new TerminalStandIn(0, 0, "admin", "secret");
        terminal.startDiscovery("TERM-7", "00:11:22:33:44:55", "2.4.1");
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        CommunicationServer server = new CommunicationServer("server1", "127.0.0.1", port, 0, "mac", "1");
        server.start_server();
        new Thread(server).start();
        try (Socket ws = new Socket("127.0.0.1", port)) {
            ws.setSoTimeout(8000);
            OutputStream out = ws.getOutputStream();
            out.write(("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            DataInputStream in = new DataInputStream(ws.getInputStream());
            int crlf = 0;
            while (crlf < 4) {
                int b = in.read();
                crlf = (b == '\r' || b == '\n') ? crlf + 1 : 0;
            }
            byte[] cmd = "{\"command\":69,\"terminalId\":0}".getBytes(StandardCharsets.UTF_8);
            byte[] frame = new byte[6 + cmd.length];
            frame[0] = (byte) 0x81;
            frame[1] = (byte) (0x80 | cmd.length);
            byte[] mask = {1, 2, 3, 4};
            System.arraycopy(mask, 0, frame, 2, 4);
            for (int i = 0; i < cmd.length; i++) {
                frame[6 + i] = (byte) (cmd[i] ^ mask[i % 4]);
            }
            out.write(frame);
            in.readUnsignedByte();
            byte[] json = new byte[in.readUnsignedByte()];
            in.readFully(json);
            UdpBroadcastMessage answer = new Gson().fromJson(new String(json, StandardCharsets.UTF_8), UdpBroadcastMessage.class);
            assertEquals("127.0.0.1", answer.getTerminalIp());
            assertEquals("TERM-7", answer.getTerminalHostName());
            assertEquals("00:11:22:33:44:55", answer.getTerminalMAC());
            assertEquals("2.4.1", answer.getTerminalFirmware());
        } finally {
            server.stopListening();
            terminal.close();
        }
    }
}
