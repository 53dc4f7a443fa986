package bririria.DataAccessLayer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.logging.Level;
import java.util.logging.Logger;

import svt.PassPro.mysqlDataAccessLayer.DatabaseConnectionHelper;

import bririria.messages.AlertObject;

public class SystemAlertDAO {

    //Table
    public static final String TABLE_SYSTEM_ALERT = "system_alert";
    //Columns
    public static final String COLUMN_TERMINAL_ID = "terminal_id";
    public static final String COLUMN_TERMINAL_GROUP_ID = "terminal_group_id";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_TIME = "time";
    public static final String COLUMN_MESSAGE = "message";
    public static final String COLUMN_SYNC_TIME = "sync_time";
    public static final String COLUMN_SYNC_FLAG = "sync_flag";

    /**
     * Used to insert a system alert into database.
     * 
     * @param alert - AlertObject containing the needed data to be associated to the database table.
     * @return the number of inserted rows, or -1 on failure.
     */
    public int insertSystemAlert(AlertObject alert) {
        // Stays -1 when getting the connection, preparing the statement or running it throws, so
        // callers can tell a failure from 0 inserted rows.
        int success = -1;

        try {
            try (Connection connection = DatabaseConnectionHelper.getInstance().getConnection();) {
                // sync_time and sync_flag are not bound here, so they take whatever the table
                // gives them.
                String sql = " INSERT INTO system_alert(terminal_id, terminal_group_id, type, time, message)"
                    + " VALUES (?, ?, ?, ?, ?);";
                try (PreparedStatement statement = connection.prepareStatement(sql);){
                    //Binding query parameters, respectively (time is stored in seconds).
                    statement.setInt(1, alert.getTerminal_id());
                    statement.setInt(2, alert.getTerminalgroup_id());
                    statement.setInt(3, alert.getType());
                    // getTime() is in milliseconds and the column holds seconds, so 1700000000123
                    // is stored as 1700000000. The division happens before the int cast.
                    statement.setInt(4, (int) (alert.getTime() / 1000L));
                    statement.setString(5, alert.getMsg());
                    success = statement.executeUpdate();
                }
            }
        } 
        catch(Exception ex) {
            // Every exception is logged here and not rethrown.
            Logger.getLogger(SystemAlertDAO.class.getName()).log(Level.SEVERE, null, ex);
        }
        return success;
    }
}
