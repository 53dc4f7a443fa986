package bririria.controllers;

import static org.junit.Assert.assertEquals;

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
}
