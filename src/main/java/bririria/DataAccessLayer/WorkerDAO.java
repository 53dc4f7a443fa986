/*
 * Reads worker data with two separate queries, each on its own connection from the shared helper.
 * getWorkersFromDB builds a map of active workers keyed by worker id. isOnHoliday checks whether
 * one worker has a holiday covering today. Both log an SQLException and return their default
 * result instead of throwing it.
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

import bririria.Models.Worker;

public class WorkerDAO {

    public Map<Integer, Worker> getWorkersFromDB() {
        Worker w;
        Map<Integer, Worker> workerArray = new ConcurrentHashMap<>();
        try (Connection myDBConnection = DatabaseConnectionHelper.getInstance().getConnection()) {
            // Rows need deleted = 0 and wg_id > 0, so workers with group id 0, a negative id or
            // NULL are skipped (in SQL, NULL > 0 is not true).
            String sql = " SELECT * "
                    + " FROM workers WHERE deleted = ? AND wg_id > ?";
            try (PreparedStatement statement = myDBConnection.prepareStatement(sql)) {
                statement.setInt(1, 0);
                statement.setInt(2, 0);
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        w = new Worker(resultSet.getInt("id"), resultSet.getInt("wg_id"), resultSet.getInt("gender"), resultSet.getInt("units"),
                                resultSet.getInt("units_orig"), resultSet.getInt("stopping_frequency"),
                                resultSet.getString("cnp"), resultSet.getString("nr_matricola"), resultSet.getString("name"), resultSet.getString("workerImage"),
                                resultSet.getString("functia"));
                        // On a repeated id the later row wins. If a query fails partway, the map
                        // handed back holds only the rows read before the error.
                        workerArray.put(w.getWorkerId(), w);
                    }
                }
            }
        } catch (SQLException ex) {
            Log.logToFile_error("Method: TerminalDAO.getTerminalsFromDB; Error:" + ex.getMessage());
            if (Constants.isDebug) {
                ex.printStackTrace();
            }
        }
        return workerArray;
    }

    /**
     * Check is a person is on holiday/vacation for the current date
     *
     * @param workerId
     * @return true if we have a vacation entry for the current date
     */
    public Boolean isOnHoliday(int workerId) {
        // This stays false when the query fails, so on a database error the worker counts as not
        // on holiday.
        Boolean vacation = false;
        //We check if we have holiday entries
        try (Connection myDBConnection = DatabaseConnectionHelper.getInstance().getConnection()) {
            // Matches the worker's own entries and every global entry. Both bounds go through
            // DATE(), so times of day are dropped and both days are inclusive. For example, an
            // entry from 2 to 4 with a to time of 08:00 still covers all of day 4.
            String sql = "SELECT COUNT(*) as `total` FROM holidays WHERE ((w_id = ?) OR (global = 1) ) AND DATE( NOW() ) BETWEEN DATE(`from`) AND DATE(`to`)";

            //We execute teh SQL statement
            try (PreparedStatement statement = myDBConnection.prepareStatement(sql)) {
                statement.setInt(1, workerId);
                try (ResultSet intervals = statement.executeQuery()) {
                    //If we have an entry in the list we can check the workers state
                    if (intervals.next()) {
                        // COUNT(*) returns one row even when nothing matches. One or more matching
                        // entries, such as a single global holiday, give true; a total of 0 gives
                        // false.
                        vacation = (intervals.getInt("total") > 0);
                    }
                }
            }
        } catch (SQLException ex) {
            Log.logToFile_error("Method: TerminalDAO.getTerminalsFromDB; Error:" + ex.getMessage());
            if (Constants.isDebug) {
                ex.printStackTrace();
            }
        }
        return vacation;
    }
}
