/*
 * Checks the random control states the server posts to the live_url, and the counting of
 * RandomControllGenerator called directly. The first test loads the data with the third
 * loadServerData argument at 1 and inserts granted events. It reads one posted message per event,
 * in order, and compares userId and type. The other two tests call get_state on generators built
 * here and count how often state 2 comes back.
 */
package bririria.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import bririria.Models.Event;
import bririria.server.ServerDataObjects;
import bririria.testsupport.ServerClient;
import bririria.testsupport.TestSupport;
import stubs.HttpReceiverStandIn;

public class RandomControllGeneratorTest {

    @Test
    public void grantedEventsAtThePontajZoneSendTheControlStateOfTheGroup() throws Exception {
        ServerClient.baseRows();
        // group 1: 3 workers, every entry stopped red, no exit stopped; group 2: 10 workers, 5 of
        // them on holiday, so 20 % red (1) and 40 % yellow (2) of the 5 active ones
        TestSupport.sql("INSERT INTO terminals_group (id, name, mainEntry) VALUES (2, 'Hall', 1)",
                "INSERT INTO terminals (id, name, ip, port, tg_id, terminal_type) SELECT 2, 'T2', ip, port, 2, 3 FROM terminals WHERE id = 1",
                "UPDATE workers_group SET in_red = 100 WHERE id = 1",
                "INSERT INTO workers_group (id, name, pontaj_group, in_yellow, in_red) VALUES (2, 'Plant', 1, 40, 20)",
                "INSERT INTO workers (id, wg_id, name) VALUES (2, 1, 'B'), (3, 1, 'C'), (11, 2, 'W11'), (12, 2, 'W12'), (13, 2, 'W13'),"
                        + " (14, 2, 'W14'), (15, 2, 'W15'), (16, 2, 'W16'), (17, 2, 'W17'), (18, 2, 'W18'), (19, 2, 'W19'), (20, 2, 'W20')",
                "INSERT INTO holidays (w_id, `from`, `to`) SELECT id, CURDATE(), CURDATE() FROM workers WHERE id > 15");
        HttpReceiverStandIn liveUrl = new HttpReceiverStandIn(0);
        try {
            ServerClient.setting("live_url", liveUrl.getUrl());
            TestSupport.loadServerData(0, 0, 1);
            ServerDataObjects.startLiveEventServer();
            List<String> expected = new ArrayList<>();
            for (int w = 1; w <= 3; w++) {
                new Event(1, 1, 1, w, 1, 0, 0, 1).insertIntoDB(true);
                expected.add(w + ":9");
            }
            // This event at terminal 2 must post nothing: the reads below take exactly six
            // messages in order, and one extra message would shift the list.
            new Event(1, 2, 2, 1, 1, 0, 0, 1).insertIntoDB(true);
            for (int w = 1; w <= 3; w++) {
                new Event(0, 1, 1, w, 1, 0, 0, 1).insertIntoDB(true);
                expected.add(w + ":7");
            }
            List<String> got = new ArrayList<>();
            for (int i = 0; i < expected.size(); i++) {
                JsonObject m = JsonParser.parseString(liveUrl.next(5000)).getAsJsonObject();
                got.add(m.get("userId").getAsString() + ":" + ServerClient.type(m));
            }
            assertEquals(expected, got);

            int[] states = new int[3];
            for (int w = 11; w <= 15; w++) {
                new Event(1, 1, 1, w, 2, 0, 0, 1).insertIntoDB(true);
                // Types 7, 8 and 9 are counted in slots 0, 1 and 2.
                states[Integer.parseInt(ServerClient.type(JsonParser.parseString(liveUrl.next(5000)).getAsJsonObject())) - 7]++;
            }
            // Red must be exactly 20 % of the 5 active workers, which is 1; yellow, where 40 % of
            // 5 is 2, is accepted as 1 or 2.
            assertEquals(1, states[2]);
            assertTrue(states[1] == 1 || states[1] == 2);
        } finally {
            liveUrl.stop();
        }
    }

    @Test
    public void clearedCountersStartTheQuotaAgain() {
        // With the arguments 4, 0 and 50, every round of four calls must return state 2 exactly
        // twice.
        RandomControllGenerator gen = new RandomControllGenerator(4, 0, 50);
        for (int round = 0; round < 2; round++) {
            int red = 0;
            for (int i = 0; i < 4; i++) {
                red += gen.get_state(1) == 2 ? 1 : 0;
            }
            assertEquals(2, red);
            // clear_counters runs between rounds, and the second round must again give exactly
            // two.
            gen.clear_counters();
        }
    }

    /** About the given percentage of workers is stopped, not its complement. */
    @Test
    public void theStopPercentageIsTheShareStopped() {
        RandomControllGenerator gen = new RandomControllGenerator(1000, 0, 10);
        int red = 0;
        for (int i = 0; i < 100; i++) {
            red += gen.get_state(1) == 2 ? 1 : 0;
        }
        // 10 % of 100 calls is about 10; a limit of 40 leaves room for chance while still failing
        // if 90 % were stopped.
        assertTrue(red + " of the first 100 stopped", red < 40);
    }
}
