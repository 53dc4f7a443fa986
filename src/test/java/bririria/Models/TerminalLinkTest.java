/*
 * Drives the server's terminal link against a TerminalStandIn and against a raw socket. The first
 * test follows one link through a refused connect, a reboot request, time and mode messages,
 * periodic acks, loss, reconnect attempts and alert 16, reading and ageing Terminal's private
 * connectTries and lastMessage by reflection. The second feeds SVTProtocoll one frame in two
 * writes and checks it is read as a whole.
 */
package bririria.Models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.Test;

import bririria.helpers.SVTMessage;
import bririria.helpers.SVTProtocoll;
import bririria.server.BririRiaPROServer;
import bririria.server.ServerDataObjects;
import bririria.testsupport.TestSupport;
import stubs.TerminalStandIn;

public class TerminalLinkTest {

    /**
     * The first connect is refused and asks for a reboot, after which the link carries the time,
     * the mode and the acks with the door status; a lost link is retried and raises alert 16.
     */
    @Test
    public void linkIsMadeKeptAndReportedLost() throws Exception {
        TestSupport.clear("terminals", "terminals_group", "door_open_interval", "cameras", "system_alert");
        TerminalStandIn terminal = new TerminalStandIn(0, 0, "admin", "secret");
        try {
            terminal.stopListening();
            TestSupport.sql("INSERT INTO terminals_group (id, name, path, mainEntry) VALUES (1, 'Gate', '/1/', 1)",
                    "INSERT INTO terminals (id, name, username, password, ip, port, tg_id, terminal_type) VALUES (1, 'T1', 'admin', 'secret', '127.0.0.1:"
                            + terminal.getHttpPort() + "', " + terminal.getSvtPort() + ", 1, 1)",
                    "INSERT INTO door_open_interval (t_id, daily, `day`, lock_door, start_time, end_time, start_date)"
                            + " VALUES (1, 1, 1, 0, '00:00:00', '23:59:59', CURDATE() - INTERVAL 1 DAY)");
            ServerDataObjects sdo = TestSupport.loadServerData(0, 0, 0);
            ServerDataObjects.startNotificationServer();

            // await takes a message type, the index in received() to search from and a timeout in
            // milliseconds; 'P' is the time message.
            SVTMessage time = terminal.await('P', 0, 15000);
            assertNotNull("time message after the reboot", time);
            assertEquals(1, terminal.getReboots());
            // The first four data bytes are read little-endian as seconds since the epoch and must
            // be within 5 s of the test's clock.
            int seconds = ByteBuffer.wrap(time.getData()).order(ByteOrder.LITTLE_ENDIAN).getInt();
            assertTrue(Math.abs(System.currentTimeMillis() / 1000 - seconds) < 5);
            SVTMessage mode = terminal.await(0x25, 0, 2000);
            assertArrayEquals(new byte[]{0x04}, mode.getData());
            SVTMessage ack = terminal.await(0, 0, 6000);
            assertNotNull("periodic ack", ack);
            assertArrayEquals(new byte[]{0}, ack.getData());
            SVTMessage open = null;
            // the stand-in answers each ack, so the next comes about 4 s later
            long end = System.currentTimeMillis() + 8000;
            while (open == null && System.currentTimeMillis() < end) {
                Thread.sleep(100);
                // Searches all received messages, not only new ones, for an ack whose first data
                // byte is 1.
                open = terminal.received().stream().filter(m -> m.getType() == 0 && m.getData()[0] == 1).findFirst().orElse(null);
            }
            assertNotNull("ack with the door open bit", open);

            terminal.stopListening();
            // a ready still on its way refreshes lastMessage, so it is aged once reconnecting has begun
            Terminal t1 = sdo.Terminals.getTerminalObject(1);
            Field tries = Terminal.class.getDeclaredField("connectTries");
            tries.setAccessible(true);
            end = System.currentTimeMillis() + 5000;
            while (tries.getInt(t1) == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertTrue("reconnecting", tries.getInt(t1) > 0);
            // the link has been quiet for more than 60 s
            Field last = Terminal.class.getDeclaredField("lastMessage");
            last.setAccessible(true);
            // lastMessage is set 61000 ms back, just past 60 s, instead of waiting out a minute.
            last.setLong(t1, System.currentTimeMillis() - 61000);
            String alert = null;
            end = System.currentTimeMillis() + 15000;
            while (alert == null && System.currentTimeMillis() < end) {
                Thread.sleep(200);
                try (Connection c = TestSupport.connect(); Statement st = c.createStatement();
                        ResultSet rs = st.executeQuery("SELECT terminal_id, message FROM system_alert WHERE type = 16")) {
                    alert = rs.next() ? rs.getInt(1) + " " + rs.getString(2) : null;
                }
            }
            assertNotNull("alert 16", alert);
            assertTrue(alert, alert.startsWith("1 Can't connect to terminal 'T1'"));
            // Still one reboot: losing an established link raises the alert without asking for
            // another reboot.
            assertEquals(1, terminal.getReboots());
        } finally {
            BririRiaPROServer.stopTerminalThreads();
            terminal.close();
        }
    }

    /** A card frame that arrives in two TCP segments, the header first, is read whole. */
    @Test(timeout = 10000)
    public void frameSplitAcrossTwoSegmentsIsRead() throws Exception {
        byte[] frame = new SVTMessage((byte) 0, (byte) 0, (byte) 1, (byte) 17, (byte) 4, "1001".getBytes(StandardCharsets.US_ASCII)).to_ByteArray();
        // Port 0 lets the system pick a free port; the accepted socket plays the terminal, and the
        // connecting channel is what SVTProtocoll reads from.
        try (ServerSocket fake = new ServerSocket(0);
                SocketChannel link = SocketChannel.open(new InetSocketAddress("127.0.0.1", fake.getLocalPort()));
                Socket terminal = fake.accept()) {
            Thread writer = new Thread(() -> {
                try {
                    OutputStream out = terminal.getOutputStream();
                    // The first seven bytes are the header.
                    out.write(frame, 0, 7);
                    // the payload follows once the header has been read
                    Thread.sleep(300);
                    out.write(frame, 7, frame.length - 7);
                    // Closing ends the stream, so the read returns after the one frame.
                    terminal.close();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            writer.start();
            // One message with card number 1001 shows the two writes were joined into one frame;
            // the 10 s timeout stops a reader that never returns.
            List<SVTMessage> read = new SVTProtocoll(link).read_messagesFromSocket();
            writer.join();
            assertEquals(1, read.size());
            assertEquals("1001", read.get(0).getCardnumber());
        }
    }
}
