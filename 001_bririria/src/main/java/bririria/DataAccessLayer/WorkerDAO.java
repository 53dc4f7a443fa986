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
            String sql = " SELECT * "
                    + " FROM workers WHERE deleted = ? AND wg_id > ?";
            try (PreparedStatement smth = myDBConnection.prepareStatement(sql)) {
                smth.setInt(1, 0);
                smth.setInt(2, 0);
                try (ResultSet grups = smth.executeQuery()) {
                    while (grups.next()) {
                        w = new Worker(grups.getInt("id"), grups.getInt("wg_id"), grups.getInt("gender"), grups.getInt("units"),
                                grups.getInt("units_orig"), grups.getInt("stopping_frequency"),
                                grups.getString("cnp"), grups.getString("nr_matricola"), grups.getString("name"), grups.getString("workerImage"),
                                grups.getString("functia"));
                        // Keyed by worker id. A later row with the same id replaces the earlier
                        // one.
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
        // Returns false, never null, when the query fails with an SQLException.
        Boolean vacation = false;
        //We check if we have holiday entries
        try (Connection myDBConnection = DatabaseConnectionHelper.getInstance().getConnection()) {
            // A global = 1 holiday counts for every worker whatever its w_id. The dates are
            // compared as whole days with both ends included, so a holiday from Monday 18:00 to
            // Tuesday 08:00 covers all of both days.
            String sql = "SELECT COUNT(*) as `total` FROM holidays WHERE ((w_id = ?) OR (global = 1) ) AND DATE( NOW() ) BETWEEN DATE(`from`) AND DATE(`to`)";

            //We execute teh SQL statement
            try (PreparedStatement smth = myDBConnection.prepareStatement(sql)) {
                smth.setInt(1, workerId);
                try (ResultSet intervals = smth.executeQuery()) {
                    //If we have an entry in the list we can check the workers state
                    if (intervals.next()) {
                        // COUNT(*) always yields exactly one row, so this branch runs whenever the
                        // query succeeds.
                        int retVal = intervals.getInt("total");
                        vacation = (retVal > 0);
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
