package bririria.DataAccessLayer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import svt.PassPro.helpers.Constants;
import svt.PassPro.helpers.Log;
import svt.PassPro.helpers.SettingsFile;
import svt.PassPro.mysqlDataAccessLayer.DatabaseConnectionHelper;

import bririria.Models.Terminal;

public class TerminalDAO {

    /**
     * We get the terminals from db.
     * NOTE. A non deleted terminal, must have the terminal group accessible. If
     * the terminal's terminal group is deleted, the terminal will be ignored.
     * If a base group is configured, only terminals from groups below it are
     * loaded; otherwise only terminals from groups with main entry equal to 1.
     *
     * @return an array containing the terminals from db. The key is the
     * terminal id
     */
    public synchronized Map<Integer, Terminal> getTerminalsFromDB() {
        Terminal t;
        Map<Integer, Terminal> terminalArray = new ConcurrentHashMap<>();
        // This parse sits outside the try. A non-numeric base group setting throws
        // NumberFormatException to the caller instead of returning an empty map.
        int baseGroup = Integer.parseInt(SettingsFile.getBasegroupId());
        String groupCondition = " `group`.mainEntry = 1 ";
        if (baseGroup > 0) {
            // A base group of 5 gives "path like '/5/%'", which matches only groups whose path
            // starts with "/5/".
            groupCondition = " `group`.path like '/" + baseGroup + "/%' ";
        }

        try (Connection myDBConnection = DatabaseConnectionHelper.getInstance().getConnection()) {
            // Because of the group.deleted = 0 condition, a terminal with no matching group row
            // gets NULL and is dropped, so this LEFT JOIN keeps only terminals that have a group.
            // With SELECT * both tables share names like id and name. JDBC returns the first
            // matching column, which here is the terminal's.
            String sql = " SELECT * "
                    + " FROM terminals as terminal "
                    + " LEFT JOIN terminals_group as `group` "
                    + " ON terminal.tg_id = `group`.id "
                    + " WHERE terminal.deleted = ? AND `group`.deleted = ? AND " + groupCondition;
            try (PreparedStatement statement = myDBConnection.prepareStatement(sql)) {
                statement.setInt(1, 0);
                statement.setInt(2, 0);
                ResultSet resultSet = statement.executeQuery();
                while (resultSet.next()) {
                    String ip = resultSet.getString("ip");
                    int port = 80;
                    // The ip column may hold "address:port" for the web port
                    try {
                        String[] portParts = ip.split(":");
                        ip = portParts[0];
                        port = Integer.parseInt(portParts[1]);
                    } catch (Exception ex) {
                    }
                    // The "port" column is passed on separately from the web port parsed out of
                    // ip.
                    t = new Terminal(resultSet.getInt("id"), resultSet.getString("name"), resultSet.getString("username"), resultSet.getString("password"), ip, port, resultSet.getInt("port"),
                            resultSet.getInt("tg_id"), resultSet.getInt("terminal_type"), resultSet.getInt("units_mod"), resultSet.getBoolean("dir"), resultSet.getBoolean("is_turnikat"));
                    // If two rows share an id, the later row replaces the earlier one.
                    terminalArray.put(t.getTerminalId(), t);
                }
                resultSet.close();
            }
        } catch (Exception ex) {
            Log.logToFile_error("Method: TerminalDAO.getTerminalsFromDB; Error:" + ex.getMessage());
            ex.printStackTrace();
            if (Constants.isDebug) {
                ex.printStackTrace();
            }
        }
        // Never null. After an error it holds only the rows read before the failure, and may be
        // empty.
        return terminalArray;
    }

    /**
     * Here we get the current opened/closed state of the DOOR(s)
     *
     * @param terminalID
     * @return true if the terminal has active door intervals and all of them
     * keep the door unlocked
     */
    public synchronized Boolean getDoorOpenState(int terminalID) {
        boolean open_state = false;
        //We check if we have door intervals
        try (Connection myDBConnection = DatabaseConnectionHelper.getInstance().getConnection()) {
            // MIN gives 1 only when every matching interval has lock_door = 0. One locking
            // interval gives 0. No matching rows makes MIN NULL, and IFNULL turns that into 0, so
            // the door counts as closed.
            String sql = "SELECT IFNULL(MIN(IF(lock_door = 0,1,0)), 0) as open_state "
                    + "FROM door_open_interval "
                    + "WHERE t_id  = ? AND ( "
                    + "( daily = 1 AND `day` = 1) OR "
                    + "    ( weekly = 1 AND `day` = (WEEKDAY( NOW() ) + 1) ) OR "
                    + "    ( monthly = 1 AND `day` = DAYOFMONTH( NOW() ) ) "
                    + ") "
                    + " AND enabled = 1 "//We filter only for the enabled intervals
                    + " AND ( TIME( NOW() ) BETWEEN start_time AND end_time ) "/*not midnight case*/
                    + " AND DATE(NOW()) BETWEEN start_date AND IF(end_date <> CAST('0000-00-00' as DATE),end_date,DATE(NOW())) " /*date intelval solver*/;

            //We execute teh SQL statement
            try (PreparedStatement statement = myDBConnection.prepareStatement(sql)) {
                statement.setInt(1, terminalID);
                try (ResultSet intervals = statement.executeQuery()) {
                    //If we have an entry in the list we can check the doors state
                    if (intervals.next()) {
                        open_state = (intervals.getInt("open_state") == 1);
                    }
                }
            }
        } catch (SQLException ex) {
            Log.logToFile_error("Method: TerminalDAO.getDoorOpenState; Error:" + ex.getMessage());
            if (Constants.isDebug) {
                ex.printStackTrace();
            }
        }
        return open_state;
    }
}
