/*
 * Checks how Event rows reach the events, failed_events and blocked_events tables read through
 * TestSupport.connect, and how SQLiteEventDAO keeps events in local.db when the main insert fails.
 * clean() empties both stores before each test so every count starts at zero.
 */
package bririria.Models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import bririria.DataAccessLayer.SQLiteEventDAO;
import bririria.testsupport.TestSupport;

public class EventStorageTest {

    @Before
    public void clean() throws Exception {
        TestSupport.clear("events", "failed_events", "blocked_events");
        new SQLiteEventDAO().deleteUnsavedEvents();
    }

    @Test
    public void eventsAreStoredWithTimeAndImageName() throws Exception {
        Event granted = new Event(1, 3, 2, 7, 4, 11, 0, 1);
        // A fixed timestamp makes getDateTimeString predictable for the time_s comparison.
        granted.setTimeStamp(1700000000000L);
        granted.insertIntoDB(false);
        assertTrue(granted.getInsertedId() > 0);
        new Event(0, 3, 2, 0, 0, 0, 0, 1).insertFailedEvent();
        new Event(1, 3, 2, 7, 4, 11, 1, 2).insertIntoBlockedEventsDB("Blacklisted");
        try (Connection c = TestSupport.connect(); Statement st = c.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT * FROM events");
            assertTrue(rs.next());
            assertEquals(granted.getInsertedId(), rs.getInt("id"));
            // Only the first 19 characters, date and time to whole seconds, are compared, so any
            // fraction the column returns is ignored.
            assertEquals(granted.getDateTimeString(), rs.getString("time_s").substring(0, 19));
            assertEquals(granted.get_imageIdString(), rs.getString("image_filename"));
            assertEquals(7, rs.getInt("w_id"));
            assertEquals(1, rs.getInt("active"));
            rs = st.executeQuery("SELECT t_id, direction FROM failed_events");
            assertTrue(rs.next());
            assertEquals(3, rs.getInt(1));
            rs = st.executeQuery("SELECT msg, type FROM blocked_events");
            assertTrue(rs.next());
            assertEquals("Blacklisted", rs.getString(1));
            assertEquals(2, rs.getInt(2));
        }
    }

    @Test
    public void aRefusedEventIsKeptInLocalDb() throws Exception {
        // Renaming the table makes the insert fail while the database stays up; finally renames it
        // back so later tests find it.
        TestSupport.sql("RENAME TABLE events TO events_away");
        try {
            Event e = new Event(1, 3, 2, 7, 4, 11, 0, 1);
            e.insertIntoDB(false);
            // An id of 0 marks the refused insert, and the event is then the single unsaved event
            // in local.db.
            assertEquals(0, e.getInsertedId());
            assertEquals(1, new SQLiteEventDAO().getUnsavedEventCount());
        } finally {
            TestSupport.sql("RENAME TABLE events_away TO events");
        }
    }

    /** After a batch into local.db, a single local write is committed too: another connection sees it. */
    @Test
    public void localWritesAfterABatchAreCommitted() throws Exception {
        SQLiteEventDAO local = new SQLiteEventDAO();
        local.insertEventIntoDB(Arrays.asList(new Event(1, 3, 2, 7, 4, 11, 0, 1)));
        local.insertEventIntoDB(new Event(0, 3, 2, 8, 4, 12, 0, 1));
        // A separate connection sees only committed rows, so a count of 2 shows the single insert
        // after the batch was committed, not left in an open transaction.
        try (Connection other = DriverManager.getConnection("jdbc:sqlite:local.db"); Statement st = other.createStatement();
                ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM events")) {
            assertTrue(rs.next());
            assertEquals(2, rs.getInt(1));
        }
    }
}
