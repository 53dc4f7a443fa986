/*
 * Opens web command 69 on the server's listener and checks the JSON it sends for each discovery
 * reply. The first test answers with a TerminalStandIn. The second binds the discovery port
 * itself, so it can capture the broadcast's source port and send replies it builds by hand.
 */
package bririria.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.google.gson.Gson;

import bririria.Models.UdpBroadcastMessage;
import bririria.testsupport.ServerClient;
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
        try (ServerClient ws = ServerClient.web(ServerClient.listen(), 69, 0)) {
            UdpBroadcastMessage answer = new Gson().fromJson(ws.text(), UdpBroadcastMessage.class);
            assertEquals("127.0.0.1", answer.getTerminalIp());
            assertEquals("TERM-7", answer.getTerminalHostName());
            assertEquals("00:11:22:33:44:55", answer.getTerminalMAC());
            assertEquals("2.4.1", answer.getTerminalFirmware());
        } finally {
            terminal.close();
        }
    }

    /**
     * A short reply after a longer one is parsed alone (no stale firmware from the first), and the
     * broadcast socket is released once the broadcast has ended.
     */
    @Test
    public void eachReplyIsParsedAloneAndTheSocketIsReleased() throws Exception {
        TestSupport.clear("terminals", "online_servers");
        TestSupport.loadServerData(0, 0, 0);
        int senderPort;
        try (DatagramSocket device = new DatagramSocket(TerminalStandIn.DISCOVERY_PORT);
                ServerClient ws = ServerClient.web(ServerClient.listen(), 69, 0)) {
            DatagramPacket discover = new DatagramPacket(new byte[256], 256);
            device.setSoTimeout(5000);
            device.receive(discover);
            // The port the broadcast came from is kept, to check afterwards that the server let it
            // go.
            senderPort = discover.getPort();
            // Replies are CRLF-separated lines of hostname, MAC and firmware; the second omits the
            // firmware line and is shorter than the first.
            for (String reply : new String[] {"TERM-7-LONG-HOSTNAME\r\n00:11:22:33:44:55\r\n2.4.1\r\n", "T2\r\nAA:BB:CC:DD:EE:FF\r\n"}) {
                byte[] data = reply.getBytes(StandardCharsets.US_ASCII);
                device.send(new DatagramPacket(data, data.length, discover.getSocketAddress()));
            }
            Gson gson = new Gson();
            assertEquals("2.4.1", gson.fromJson(ws.text(), UdpBroadcastMessage.class).getTerminalFirmware());
            UdpBroadcastMessage shorter = gson.fromJson(ws.text(), UdpBroadcastMessage.class);
            assertEquals("T2", shorter.getTerminalHostName());
            assertEquals("AA:BB:CC:DD:EE:FF", shorter.getTerminalMAC());
            assertEquals("", shorter.getTerminalFirmware());
            // Allows up to 15 s for the server to close the web socket.
            ws.socket.setSoTimeout(15000);
            assertNull("closed when the broadcast ends", ws.text());
        }
        // Binding the sender port would throw if the server's broadcast socket were still open.
        new DatagramSocket(senderPort).close();
    }
}
