/*
 * Stores two events in the local SQLiteEventDAO store before each test, then runs
 * Syncronizer.syncEvents. Each test checks the local count and the MariaDB events table. The
 * events are one minute apart, so ordering by time_s puts worker 7 first.
 */
package bririria.helpers;

import static org.junit.Assert.assertEquals;

import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import bririria.DataAccessLayer.SQLiteEventDAO;
import bririria.Models.Event;
import bririria.testsupport.TestSupport;

public class SyncronizerTest {

    private final SQLiteEventDAO local = new SQLiteEventDAO();

    @Before
    public void clean() throws Exception {
        TestSupport.clear("events");
        local.deleteUnsavedEvents();
        Event first = new Event(1, 3, 2, 7, 4, 11, 0, 1);
        // The second timestamp is 60000 ms, one minute, later.
        first.setTimeStamp(1700000000000L);
        Event second = new Event(0, 3, 2, 8, 4, 12, 1, 2);
        second.setTimeStamp(1700000060000L);
        local.insertEventIntoDB(Arrays.asList(first, second));
    }

    @Test
    public void offlineEventsMoveToTheDatabase() throws Exception {
        Syncronizer.syncEvents();
        assertEquals(0, local.getUnsavedEventCount());
        try (Connection c = TestSupport.connect(); Statement st = c.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT w_id, apb, type, time_s FROM events ORDER BY time_s");
            rs.next();
            assertEquals(7, rs.getInt(1));
            // The stored time is the timestamp in the JVM's zone, compared down to the second.
            assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1700000000000L)), rs.getString(4).substring(0, 19));
            rs.next();
            assertEquals(8, rs.getInt(1));
            // The 1 and 2 passed last to the second Event come back as apb and type.
            assertEquals(1, rs.getInt(2));
            assertEquals(2, rs.getInt(3));
        }
    }

    @Test
    public void theFirstFailedInsertStopsTheMove() throws Exception {
        TestSupport.sql("RENAME TABLE events TO events_away");
        try {
            Syncronizer.syncEvents();
        } finally {
            // Restored in finally, so the next test's @Before can clear it.
            TestSupport.sql("RENAME TABLE events_away TO events");
        }
        // the event whose insert failed stays in local storage with the rest
        assertEquals(2, local.getUnsavedEventCount());
    }
}
