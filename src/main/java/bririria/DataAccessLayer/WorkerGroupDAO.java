/*
 * Reads worker-group data from the workers_group, workers and holidays tables, using connections
 * from the DatabaseConnectionHelper singleton. Each method opens its own connection, statement and
 * result set in try-with-resources, so close() runs on all three when the method exits, and no
 * state is shared between calls. On SQLException each method logs the message, prints the stack
 * trace only when Constants.isDebug is set, and returns its default or partly filled result
 * instead of throwing.
 */
package bririria.DataAccessLayer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import svt.PassPro.helpers.Constants;
import svt.PassPro.helpers.Log;
import svt.PassPro.mysqlDataAccessLayer.DatabaseConnectionHelper;

import bririria.Models.WorkerGroup;

public class WorkerGroupDAO {
    
    public WorkerGroupDAO() {
    } 
    
    /**
     * Get all work groups from database: ID, name, Time Keeping group
     * Params: none
     * Return: Map object with all work groups
     */
    public synchronized Map<Integer, WorkerGroup> getWorkerGroupsFromDB() {
        // The result is a ConcurrentHashMap keyed by group id; WorkerGroupsArray keeps this map
        // for its lookups.
        Map<Integer, WorkerGroup> WorkerGroupsArray = new ConcurrentHashMap<>();
        
        try(Connection connection = DatabaseConnectionHelper.getInstance().getConnection();) {
            String query = " SELECT *  FROM workers_group WHERE deleted = ?";
          
           
            try (PreparedStatement statement = connection.prepareStatement(query)){
                // Binds the deleted flag to 0 so that only rows not marked deleted are loaded.
                statement.setInt(1, 0);
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        WorkerGroup wg = new WorkerGroup(
                            resultSet.getInt("id"),
                            resultSet.getString("name"),
                            resultSet.getInt("pontaj_group"),
                            resultSet.getInt("in_yellow"),
                            resultSet.getInt("in_red"),
                            resultSet.getInt("out_yellow"),
                            resultSet.getInt("out_red"));
                        // A repeated id would overwrite the earlier group, so the map holds one
                        // group per id.
                        WorkerGroupsArray.put(wg.getWorkerGroupId(), wg);
                    }
                }
                
            }
            
        } catch (SQLException e) {
            Log.logToFile_error("Method: WorkerGroupDAO.getWorkerGroupsFromDB; Error:" + e.getMessage());
            if (Constants.isDebug) {
                e.printStackTrace();
            }
        }
        // If the query fails partway, the groups read before the failure are still returned, so an
        // empty map can mean either no live rows or an early failure.
        return WorkerGroupsArray;
    }   
    
    /**
     * Returns the four threshold columns of one non-deleted group in fixed positions: 0 in_yellow,
     * 1 in_red, 2 out_yellow, 3 out_red. The list is empty when the id matches no live row or the
     * query fails, so callers must check its size before indexing.
     */
    public List<Integer> getWorkergroupRandomControllValues(int wg_id) {
        List<Integer> values = new ArrayList<Integer>();
        try(Connection connection = DatabaseConnectionHelper.getInstance().getConnection();) {
            String query = " SELECT *  FROM workers_group WHERE deleted = 0 AND id = ?";
          
           
            try (PreparedStatement statement = connection.prepareStatement(query)){
                statement.setInt(1, wg_id);
                try (ResultSet resultSet = statement.executeQuery()) {
                    if (resultSet.next()) {
                        // The list starts empty, so each add at index n appends, and the positions
                        // follow the order of these four calls.
                        values.add(0, resultSet.getInt("in_yellow"));
                        values.add(1, resultSet.getInt("in_red"));
                        values.add(2, resultSet.getInt("out_yellow"));
                        values.add(3, resultSet.getInt("out_red"));
                    }
                }
                
            }
            
        } catch (SQLException e) {
            Log.logToFile_error("Method: WorkerGroupDAO.getWorkergroupRandomControllValues; Error:" + e.getMessage());
            if (Constants.isDebug) {
                e.printStackTrace();
            }
        }
        return values;
    }
    
    /**
     * Counts distinct non-deleted workers whose wg_id equals the argument, and returns 0 both for
     * an empty group and for a failed query.
     */
    public int getWorkerCount(int wg_id) {
        int retVal = 0 ;
        try(Connection connection = DatabaseConnectionHelper.getInstance().getConnection();) {
            String query = "SELECT COUNT( DISTINCT workers.id) as `total` FROM workers\n" +
                           "WHERE workers.wg_id = ? AND workers.deleted = 0 ";
           
            try (PreparedStatement statement = connection.prepareStatement(query)){
                statement.setInt(1, wg_id);
                try (ResultSet resultSet = statement.executeQuery()) {
                    if (resultSet.next()) {
                        retVal = resultSet.getInt("total");
                    }
                }
                
            }
            
        } catch (SQLException e) {
            Log.logToFile_error("Method: WorkerGroupDAO.getWorkerCount; Error:" + e.getMessage());
            if (Constants.isDebug) {
                e.printStackTrace();
            }
        }
        
        return retVal;
    }
    
    public int get_WorkerCount_in_holiday(int wg_id) {
        int retVal = 0 ;
        try(Connection connection = DatabaseConnectionHelper.getInstance().getConnection();) {
            // The comma join pairs each worker with every holiday row. A pair matches if the
            // holiday names that worker (w_id) or the whole group (wg_id) and today's date falls
            // within from..to, comparing dates only. DISTINCT stops a worker with several matching
            // rows from being counted twice. Example: a group of 5 with one group-wide holiday
            // covering today, plus a personal holiday for one of them, counts 5, not 6.
            String query = " SELECT COUNT( DISTINCT workers.id) as `total` FROM workers, holidays\n" +
                           "WHERE workers.wg_id = ? AND workers.deleted = 0 \n" +
                           "AND ( workers.id = holidays.w_id OR holidays.wg_id = ?  )\n" +
                           "AND ( DATE( NOW() ) BETWEEN DATE(holidays.`from`) AND DATE(holidays.`to`) )";
           
            try (PreparedStatement statement = connection.prepareStatement(query)){
                statement.setInt(1, wg_id);
                // The same group id is bound twice: once to filter workers and once to match
                // group-wide holidays.
                statement.setInt(2, wg_id);
                try (ResultSet resultSet = statement.executeQuery()) {
                    if (resultSet.next()) {
                        retVal = resultSet.getInt("total");
                    }
                }
                
            }
            
        } catch (SQLException e) {
            Log.logToFile_error("Method: WorkerGroupDAO.get_WorkerCount_in_holiday; Error:" + e.getMessage());
            if (Constants.isDebug) {
                e.printStackTrace();
            }
        }
        
        return retVal;
    }
    
}
