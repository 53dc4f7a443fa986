/*
 * Loads the non-deleted terminal groups from the terminals_group table into a thread-safe map
 * keyed by group id, opening a connection from the shared helper for each call. On an SQLException
 * it logs the message and returns what was read so far, which may be an empty map.
 */
package bririria.DataAccessLayer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import svt.PassPro.helpers.Constants;
import svt.PassPro.helpers.Log;
import svt.PassPro.mysqlDataAccessLayer.DatabaseConnectionHelper;

import bririria.Models.TerminalGroup;

public class TerminalGroupDAO {

    public Map<Integer, TerminalGroup> getTerminalGroupsFromDB() {
        TerminalGroup tg;
        Map<Integer, TerminalGroup> terminalGroupsArray = new ConcurrentHashMap<>();

        try (Connection myDBConnection = DatabaseConnectionHelper.getInstance().getConnection()) {
            String sql = " SELECT * "
                    + " FROM terminals_group WHERE deleted = ?";

            try (PreparedStatement statement = myDBConnection.prepareStatement(sql)) {
                statement.setInt(1, 0);
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        // Only a mainEntry of exactly 1 becomes true; 0, any other number or SQL
                        // NULL (which getInt reads as 0) gives false.
                        tg = new TerminalGroup(resultSet.getInt("id"), resultSet.getString("name"), resultSet.getString("path"), (resultSet.getInt("mainEntry") == 1));
                        // A repeated id replaces the group stored earlier under that key.
                        terminalGroupsArray.put(tg.getTerminalGroupId(), tg);
                    }
                }
            }

        } catch (SQLException ex) {
            Log.logToFile_error("Method: TerminalDAO.getTerminalGroupsFromDB; Error:" + ex.getMessage());
            if (Constants.isDebug) {
                ex.printStackTrace();
            }
        }
        return terminalGroupsArray;
    }

}
