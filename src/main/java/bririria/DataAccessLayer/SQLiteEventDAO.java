/*
 * Stores access events in a local SQLite database through a connection taken from the connection
 * helper's instance, using three tables: events for pending records, blocked_events for refused
 * ones with a message, and failed_events for terminal, direction, time and image filename. The
 * constructor creates whichever tables are missing, so later queries rely on that schema. Events
 * are written singly or as one transaction, then read back, counted and deleted either all
 * together or one at a time. time_s is stored as text and parsed back into a timestamp on read.
 * SQL errors are logged and turned into false, -1, an empty or partial list, or null instead of
 * being thrown.
 */
package bririria.DataAccessLayer;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import svt.PassPro.helpers.Constants;
import svt.PassPro.helpers.Log;

import bririria.Models.Event;

public class SQLiteEventDAO {
    /**
     * Held for the life of this object and never closed here; the list insert switches its
     * auto-commit mode off and back on.
     */
    private final Connection connection;

    public SQLiteEventDAO() {
        this.connection = SQLiteConnectionHelper.getInstance().getConnection();
        try {
        // Each table is probed by exact name through the driver metadata; an empty result set
        // means the table is absent and is created before the next probe.
        DatabaseMetaData md = connection.getMetaData();
        ResultSet rs = md.getTables(null, null, "events", null);
        if (!rs.next())
            this.createEventTable();
        // Closed before the variable is reused for the next table probe.
        rs.close();
        rs = md.getTables(null, null, "blocked_events", null);
        if (!rs.next())
            this.createBlockedEventTable();
        rs.close();
        rs = md.getTables(null, null, "failed_events", null);
        if (!rs.next())
            this.createFailedEventTable();
        rs.close();

        } catch (SQLException ex) {

            // A failure here stops the remaining probes, so tables not yet checked stay uncreated
            // while the constructor still returns normally.
            Log.logToFile_error("Method: SQLiteEventDAO.constructor; Error:"+ex.getMessage());
        }

    }


   private void createEventTable()
   {
       // time_s is TEXT, so sorting and equality on it compare strings; apb receives the value of
       // getIsAntipassBackBlocked.
       String sql = "CREATE TABLE events("+
               "term_id INT NOT NULL, " +
               "tg_id INT NOT NULL, " +
               "direction INT NOT NULL, " +
               "w_id INT NOT NULL, " +
               "wg_id INT NOT NULL, " +
               "temp_id INT NOT NULL, " +
               "time_s TEXT NOT NULL, " +
               "type INT NOT NULL, " +
               "apb INT NOT NULL)";
       try {
           // Plain CREATE TABLE without IF NOT EXISTS, so it is only called after the constructor
           // found the table missing; an existing table would raise an error that is just logged.
           PreparedStatement stmt = connection.prepareStatement(sql);
           stmt.executeUpdate();
           stmt.close();
       } catch (SQLException e) {
           Log.logToFile_error("Method: SQLiteEventDAO.createEventTable; Error:"+ e.getMessage());
           if (Constants.isDebug)
               e.printStackTrace();
       }
   }

    private void createBlockedEventTable()
    {
        // Same columns as events except that a NOT NULL msg text replaces apb.
        String sql = "CREATE TABLE blocked_events("+
                     "term_id INT NOT NULL, " +
                     "tg_id INT NOT NULL, " +
                     "direction INT NOT NULL, " +
                     "w_id INT NOT NULL, " +
                     "wg_id INT NOT NULL, " +
                     "temp_id INT NOT NULL, " +
                     "time_s TEXT NOT NULL, " +
                     "type INT NOT NULL, " +
                     "msg TEXT NOT NULL)";
        try {
            PreparedStatement stmt = connection.prepareStatement(sql);
            stmt.executeUpdate();
            stmt.close();
        } catch (SQLException e) {
            Log.logToFile_error("Method: SQLiteEventDAO.createBlockedEventTable; Error:"+ e.getMessage());
            if (Constants.isDebug)
                e.printStackTrace();
        }
    }

    private void createFailedEventTable()
    {
        String sql = "CREATE TABLE failed_events("+
                     "t_id INT NOT NULL, " +
                     "direction INT NOT NULL, " +
                     "atTime TEXT NOT NULL, " +
                     "image_filename TEXT NOT NULL)";
        // try-with-resources closes the statement on both success and failure.
        try (PreparedStatement stmt = connection.prepareStatement(sql))
        {
            stmt.executeUpdate();
        }
        catch (SQLException e) {
            Log.logToFile_error("Method: SQLiteEventDAO.createFailedEventTable; Error:"+ e.getMessage());
            if (Constants.isDebug)
                e.printStackTrace();
        }
    }

    /**
     * Inserts the whole list in one transaction: auto-commit is turned off, each event is bound to
     * a fresh statement, and one commit after the loop makes all rows visible together. The first
     * failing row rolls back the rows already inserted in this call and returns false, so the
     * table receives either every event or none. An empty list commits nothing and returns true.
     */
    public Boolean insertEventIntoDB(List<Event> events)
    {
        String query = "INSERT INTO events (term_id, tg_id, direction, w_id, wg_id, temp_id, time_s, type, apb ) VALUES  (?,?,?,?,?,?,?,?,?) ";
        try {
            // Must precede the first insert so rows stay uncommitted until the loop ends; both the
            // success path and the row-failure path set it back to true.
            connection.setAutoCommit(false);

            for (Event event : events) {
                try (PreparedStatement statement = connection.prepareStatement(query))
                {
                    statement.setInt(1, event.getTerminalId());
                    statement.setInt(2, event.getTerminalGroupId());
                    statement.setInt(3, event.getDirection());
                    statement.setInt(4, event.getWorkerId());
                    statement.setInt(5, event.getWorkergroupId());
                    statement.setInt(6, event.getCardId());
                    // Parameters are bound by index, not in column order: 8 is type, 9 is apb, and
                    // 7, the text timestamp, is bound last; all nine must be set before
                    // executeUpdate.
                    statement.setInt(8, event.getType());
                    statement.setInt(9, event.getIsAntipassBackBlocked());
                    statement.setString(7, event.getDateTimeString());
                    statement.executeUpdate();
                }
                catch (SQLException e){
                    Log.logToFile_error("Method: SQLiteEventDAO.insertEventIntoDB; - insert transaction error:"+e.getMessage());
                    // Discards the rows inserted by earlier iterations of this loop.
                    connection.rollback();
                    connection.commit();
                    connection.setAutoCommit(true);
                    return false;
                }
            }
            connection.commit();
            connection.setAutoCommit(true);
        } catch (SQLException e) {
            // Errors from setAutoCommit, commit or rollback land here and also return false.
            Log.logToFile_error("Method: SQLiteEventDAO.insertEventIntoDB; Error:"+ e.getMessage());
            if (Constants.isDebug)
                e.printStackTrace();
            return false;
        }
    return true;
    }

    /**
     * Inserts one row in whatever auto-commit mode the connection currently has, with the same
     * column binding as the list version.
     */
    public Boolean insertEventIntoDB(Event event)
    {
        try {
          String query = "INSERT INTO events (term_id, tg_id, direction, w_id, wg_id, temp_id, time_s, type, apb ) VALUES  (?,?,?,?,?,?,?,?,?) ";
          try (PreparedStatement statement = connection.prepareStatement(query))
            {
                statement.setInt(1, event.getTerminalId());
                statement.setInt(2, event.getTerminalGroupId());
                statement.setInt(3, event.getDirection());
                statement.setInt(4, event.getWorkerId());
                statement.setInt(5, event.getWorkergroupId());
                statement.setInt(6, event.getCardId());
                statement.setInt(8, event.getType());
                statement.setInt(9, event.getIsAntipassBackBlocked());
                statement.setString(7, event.getDateTimeString());
                statement.executeUpdate();
            }
        } catch (SQLException e) {
            Log.logToFile_error("Method: SQLiteEventDAO.insertEventIntoDB; Error:"+ e.getMessage());
            if (Constants.isDebug)
                e.printStackTrace();
            return false;
        }
        return  true;
    }

    /**
     * Records a refused event with its message; false means the insert failed and was logged.
     */
    public Boolean insertBlockedEventIntoDB(Event event,String msg)
    {
        try {
            String query = "INSERT INTO blocked_events (term_id, tg_id, direction, w_id, wg_id, temp_id, time_s, type, msg ) VALUES  (?,?,?,?,?,?,?,?,?) ";
            try (PreparedStatement statement = connection.prepareStatement(query))
            {
                statement.setInt(1, event.getTerminalId());
                statement.setInt(2, event.getTerminalGroupId());
                statement.setInt(3, event.getDirection());
                statement.setInt(4, event.getWorkerId());
                statement.setInt(5, event.getWorkergroupId());
                statement.setInt(6, event.getCardId());
                statement.setInt(8, event.getType());
                // msg is declared NOT NULL, so passing null makes the insert fail and the method
                // return false.
                statement.setString(9,msg);
                statement.setString(7, event.getDateTimeString());
                statement.executeUpdate();
            }
        } catch (SQLException e) {
            Log.logToFile_error("Method: SQLiteEventDAO.insertEventIntoDB; Error:"+ e.getMessage());
            if (Constants.isDebug)
                e.printStackTrace();
            return false;
        }
        return  true;
    }

    /**
     * Returns the row count of events, or -1 when the query fails, so an error can be told apart
     * from an empty table (0).
     */
    public int getUnsavedEventCount()
    {
      int count = -1;
        try {
            String query = "SELECT COUNT(*) as total FROM events";
            try (PreparedStatement statement = connection.prepareStatement(query))
            {
                try(ResultSet resultSet = statement.executeQuery()) {
                    // COUNT(*) always yields exactly one row, so the loop assigns once.
                    while (resultSet.next()) {
                        count = resultSet.getInt("total");
                    }
                }

            }
        } catch (SQLException e) {
            Log.logToFile_error("Method: SQLiteEventDAO.insertEventIntoDB; Error:"+ e.getMessage());
            if (Constants.isDebug)
                e.printStackTrace();
        }
       return count;
    }
    /**
     * Empties events and returns the number of deleted rows reported by executeUpdate, or -1 on
     * error.
     */
    public int deleteUnsavedEvents()
    {
        int count = -1;
        try {
            String query = "DELETE FROM events";
            try (PreparedStatement statement = connection.prepareStatement(query))
            {
                count = statement.executeUpdate();
            }
        } catch (SQLException e) {
            Log.logToFile_error("Method: SQLiteEventDAO.deleteUnsavedEvents; Error:"+ e.getMessage());
            if (Constants.isDebug)
                e.printStackTrace();
        }
        return count;
    }

    /**
     * Reads every row of events in the order the database returns them. Rows whose time_s fails to
     * parse are logged and skipped, so the list can be shorter than getUnsavedEventCount; on a
     * database error the rows read so far are returned.
     */
    public List<Event> getUnsavedEvents()
    {
        List<Event> events = new ArrayList<>();
        try {
            String query = "SELECT * FROM events";
            try (PreparedStatement statement = connection.prepareStatement(query))
            {
                try(ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        // Arguments follow the Event constructor's order, which differs from the
                        // table's column order: direction comes first and apb precedes type.
                        Event ev = new Event(
                                resultSet.getInt("direction"),
                                resultSet.getInt("term_id"),
                                resultSet.getInt("tg_id"),
                                resultSet.getInt("w_id"),
                                resultSet.getInt( "wg_id"),
                                resultSet.getInt("temp_id"),
                                resultSet.getInt("apb"),
                                resultSet.getInt("type")
                        );
                        String evTime = resultSet.getString("time_s");
                        // Parsing uses the JVM's default time zone, and the resulting epoch
                        // milliseconds become the event timestamp; text that does not fit this
                        // year-month-day hour:minute:second pattern throws ParseException.
                        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        try {
                            ev.setTimeStamp(f.parse(evTime).getTime());
                            events.add(ev);
                        } catch (ParseException ex) {
                            Log.logToFile_error("Method: SQLiteEventDAO.getUnsavedEvents; can't parse date:" + evTime + " Error:"+ ex.getMessage());
                        }
                    }
                }

            }
        } catch (SQLException e) {
            Log.logToFile_error("Method: SQLiteEventDAO.getUnsavedEvents; Error:"+ e.getMessage());
            if (Constants.isDebug)
                e.printStackTrace();
        }
        return events;
    }

    /**
     * Returns the row with the smallest time_s, or null when the table is empty, its time cannot
     * be parsed, or the query fails. Because time_s is text, the order is string order, which
     * matches time order only while every value has the same fixed-width pattern.
     */
    public Event getFirstUnsavedEvent()
    {
        Event event = null;
        try {
            String query = "SELECT * FROM events ORDER BY  time_s  ASC  limit 1";
            try (PreparedStatement statement = connection.prepareStatement(query))
            {
                try(ResultSet resultSet = statement.executeQuery()) {
                    // With several rows sharing the smallest time_s, LIMIT 1 returns any one of
                    // them.
                    if (resultSet.next()) {
                        Event ev = new Event(
                                resultSet.getInt("direction"),
                                resultSet.getInt("term_id"),
                                resultSet.getInt("tg_id"),
                                resultSet.getInt("w_id"),
                                resultSet.getInt( "wg_id"),
                                resultSet.getInt("temp_id"),
                                resultSet.getInt("apb"),
                                resultSet.getInt("type")
                        );
                        String evTime = resultSet.getString("time_s");
                        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        try {
                            ev.setTimeStamp(f.parse(evTime).getTime());
                            event = ev;
                        } catch (ParseException ex) {
                            Log.logToFile_error("Method: SQLiteEventDAO.getUnsavedEvents; can't parse date:" + evTime + " Error:"+ ex.getMessage());
                        }
                    }
                }

            }
        } catch (SQLException e) {
            Log.logToFile_error("Method: SQLiteEventDAO.getUnsavedEvents; Error:"+ e.getMessage());
            if (Constants.isDebug)
                e.printStackTrace();
        }
        return event;
    }

    /**
     * Keeps only terminal id, direction, time text and the image id string; returns false when the
     * insert fails.
     */
    public boolean insertFailedEventIntoDB(Event event)
    {
        try {
            String query = "INSERT INTO failed_events (t_id, direction, atTime, image_filename ) VALUES  (?,?,?,?) ";
            try (PreparedStatement statement = connection.prepareStatement(query))
            {
                statement.setInt(1, event.getTerminalId());
                statement.setInt(2, event.getDirection());
                statement.setString(3, event.getDateTimeString());
                statement.setString(4, event.get_imageIdString());
                statement.executeUpdate();

            }
        } catch (SQLException e) {
            Log.logToFile_error("Method: SQLiteEventDAO.insertFailedEventIntoDB; Error:"+ e.getMessage());
            if (Constants.isDebug)
                e.printStackTrace();
            return false;
        }
        return  true;
    }


    /**
     * Deletes every row matching the event's time text, terminal, worker and direction; other
     * columns are not compared, so rows sharing these four values all go, and no match is a silent
     * no-op. Errors are only logged, so the caller cannot tell a failed delete from a successful
     * one.
     */
    public void deleteUnsavedEvent(Event event)
    {
        try {
            String query = " delete from events where  time_s = ? AND  term_id = ?" + " AND w_id = ? AND direction = ?";
            try (PreparedStatement preparedStatement = connection.prepareStatement(query))
            {
              // Matches only when getDateTimeString yields exactly the text stored at insert time,
              // since time_s is compared as a string.
              preparedStatement.setString(1, event.getDateTimeString());
              preparedStatement.setInt(2, event.getTerminalId());
              preparedStatement.setInt(3, event.getWorkerId());
              preparedStatement.setInt(4, event.getDirection());
              preparedStatement.executeUpdate();

            }
        } catch (SQLException e) {
            Log.logToFile_error("Method: SQLiteEventDAO.deleteUnsavedEvent; Error:"+ e.getMessage());
            if (Constants.isDebug)
                e.printStackTrace();
        }
    }

}
