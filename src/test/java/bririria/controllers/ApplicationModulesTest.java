/*
 * Checks two ways of starting a data reload: a refresh_flag raised in online_servers, and the
 * nightly reinit done by GlobalTimer. Class setup stores an online_servers row and sets
 * BririRiaPROServer's private macAddress to the same MAC, then loads server data. Each reload is
 * then found waiting in reload_DataArrays with the licence inactive, using reloadWaitingIn from
 * CommunicationServerTest. The clock is moved by replacing the JVM's default time zone instead of
 * changing system time.
 */
package bririria.controllers;

import static bririria.controllers.CommunicationServerTest.reloadWaitingIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

import bririria.helpers.GlobalTimer;
import bririria.server.BririRiaPROServer;
import bririria.testsupport.TestSupport;

public class ApplicationModulesTest {

    @BeforeClass
    public static void behindTheLicence() throws Exception {
        TestSupport.clear("online_servers");
        TestSupport.sql("INSERT INTO online_servers (name, mac) VALUES ('h3', 'AA-BB-CC-DD-EE-FF')");
        // macAddress is a private static field, so it is set through reflection with a null
        // target.
        Field mac = BririRiaPROServer.class.getDeclaredField("macAddress");
        mac.setAccessible(true);
        mac.set(null, "AA-BB-CC-DD-EE-FF");
        TestSupport.loadServerData(0, 0, 0);
    }

    /** Makes the local time of day the given one. */
    private static void localTimeIs(int hour, int minute) {
        // The zone offset is chosen so that local time equals the wanted time. The shift is the
        // wanted seconds minus the current UTC seconds, folded into -12 h to +12 h. Example:
        // wanted 12:00 (43200 s) at 09:00 UTC (32400 s) gives floorMod(43200 - 32400 + 43200,
        // 86400) = 54000, and 54000 - 43200 = 10800 s, a +3 h zone.
        int utc = LocalTime.now(ZoneOffset.UTC).toSecondOfDay();
        TimeZone.setDefault(new SimpleTimeZone((Math.floorMod(hour * 3600 + minute * 60 - utc + 43200, 86400) - 43200) * 1000, "test"));
    }

    @Test
    public void refreshFlagStartsAReloadThatWaitsAtTheLicence() throws Exception {
        localTimeIs(12, 0);
        new ApplicationModules().startModules();
        // The flag is raised after the modules start, so ArrayRefreshTimer has to notice it on its
        // own.
        TestSupport.sql("UPDATE online_servers SET refresh_flag = 2");
        assertTrue(reloadWaitingIn("bririria.helpers.ArrayRefreshTimer"));
        try (Connection c = TestSupport.connect(); ResultSet rs = c.createStatement().executeQuery("SELECT refresh_flag FROM online_servers")) {
            rs.next();
            // The flag stays 2 because the reload it started is still held at the licence.
            assertEquals("cleared only after the reload", 2, rs.getInt(1));
        }
    }

    @Test
    public void nightlyReinitOnlyInTheFirstHalfHour() throws Exception {
        localTimeIs(0, 40);
        // At 00:40 a GlobalTimer run on its own thread must finish within 3 s instead of blocking
        // in a reload.
        Thread late = new Thread(new GlobalTimer());
        late.start();
        late.join(3000);
        assertFalse("no reload after 00:30", late.isAlive());
        // At 00:10 the GlobalTimer started by the modules does begin the reload.
        localTimeIs(0, 10);
        new ApplicationModules().startModules();
        assertTrue(reloadWaitingIn("bririria.helpers.GlobalTimer"));
    }
}
