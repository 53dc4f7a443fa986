/*
 * Reads and writes fingerprint template records and their slot assignments on terminals.
 * getFingerprintIndexesFromDB loads templates that have a worker into a map.
 * createFingerprintRecord stores a new template with no worker. get_free_position_on_terminal
 * first reuses an existing relation row that passes its filter, marking it through updateState,
 * and otherwise falls back to getNewPosition. Each method opens its own connection from
 * DatabaseConnectionHelper, so the reuse path holds two connections while updateState runs. SQL
 * errors are logged and swallowed, and the methods return their default values instead of
 * throwing.
 */
package bririria.DataAccessLayer;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import svt.PassPro.helpers.Constants;
import svt.PassPro.helpers.Log;
import svt.PassPro.mysqlDataAccessLayer.DatabaseConnectionHelper;

import bririria.Models.FingerprintIndex;

public class FingerprintsDAO {

    /**
     * Builds a ConcurrentHashMap from the joined templates and workers tables. The LEFT JOIN keeps
     * templates whose w_id has no matching worker, and their name is null. A row with the same
     * index overwrites an earlier one. On an SQL error the map holds whatever was read before the
     * failure.
     */
    public Map<Integer, FingerprintIndex> getFingerprintIndexesFromDB(){
        Map<Integer, FingerprintIndex> fps = new ConcurrentHashMap<>();
        try (Connection con = DatabaseConnectionHelper.getInstance().getConnection()) {
            {
                // The w_id > 0 filter skips templates that have no worker yet, such as those just
                // inserted by createFingerprintRecord with w_id 0.
                String query = " SELECT templates_fpc.id as fpId, w_id, finger, workers.name as workerName FROM templates_fpc LEFT JOIN workers ON workers.id = templates_fpc.w_id  WHERE w_id > 0";
                try (PreparedStatement preparedStatement = con.prepareStatement(query)){
                    try(ResultSet rs = preparedStatement.executeQuery()){
                        while(rs.next()) {
                            FingerprintIndex fp = new FingerprintIndex(rs.getInt("fpId"), rs.getInt("w_id"), rs.getString("workerName"), rs.getString("finger"));
                            fps.put(fp.getIndex(), fp);
                        }
                    }
                }
            }
        }catch(SQLException e){
            Log.logToFile_error("Method: AccessCardDAO.getCardsFromDB; Error:" + e.getMessage());
            if(Constants.isDebug) {
                e.printStackTrace();
            }
        }
        return fps;
    }

    /**
     * Stores a template blob with its length and returns the generated id. It returns 0 when the
     * insert affected no rows, returned no key, or threw an SQLException.
     */
    public Integer createFingerprintRecord(InputStream template, long length){
        Integer lastInserId = 0;
        try (Connection con = DatabaseConnectionHelper.getInstance().getConnection()) {
            {
                String query = "INSERT INTO templates_fpc(w_id, tpl, tpl_size) VALUES (?,?,?)";
                try (PreparedStatement preparedStatement = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)){
                    // New templates start with w_id 0, which keeps them out of
                    // getFingerprintIndexesFromDB until a worker is assigned.
                    preparedStatement.setInt(1, 0);
                    preparedStatement.setBinaryStream(2,template);
                    preparedStatement.setLong(3,length);
                    Integer affectedRows = preparedStatement.executeUpdate();

                    try (ResultSet generatedKeys = preparedStatement.getGeneratedKeys()) {
                        if (affectedRows != 0) {
                            if (generatedKeys.next()) {
                                lastInserId = generatedKeys.getInt(1);
                            }
                        }
                    }
                }
            }
        }catch(SQLException e){
            Log.logToFile_error("Method: FingerprintsDAO.createFingerprintRecord; Error:" + e.getMessage());
            if(Constants.isDebug) {
                e.printStackTrace();
            }
        }
        return lastInserId;
    }

    /**
     * Returns a slot index for the terminal. A matching relation row is reused first, and
     * getNewPosition supplies one otherwise. An SQL error in this lookup also leads to the
     * fallback, because position stays -1.
     */
    public Integer get_free_position_on_terminal(Integer terminalId){
        Integer position = -1;
        try (Connection con = DatabaseConnectionHelper.getInstance().getConnection()) {
            {
                String query = "SELECT id, position_in_terminal FROM finger_terminal_relation\n" +
                        "WHERE t_id = ? \n" +
                        "AND correct_state = 0 \n" +
                        "AND position_in_terminal <> -1 \n" +
                        "AND error_on_sync = 0";
                try (PreparedStatement preparedStatement = con.prepareStatement(query)){
                    preparedStatement.setInt(1,terminalId);
                    try(ResultSet rs = preparedStatement.executeQuery()){
                        // Only the first matching row is used. With no ORDER BY, the database
                        // decides which row comes first.
                        if(rs.next()){
                            position = rs.getInt("position_in_terminal");
                            // Sets that row's state to 0 and writes the same position back. This
                            // runs on a second connection while this query's connection and result
                            // set are still open.
                            updateState(rs.getInt("id"),0,position);
                        }
                    }
                }
            }
        }catch(SQLException e){
            Log.logToFile_error("Method: FingerprintsDAO.get_free_position_on_terminal; Error:" + e.getMessage());
            if(Constants.isDebug) {
                e.printStackTrace();
            }
        }
        // no reusable slot found: take the next position after the highest one
        if(position == -1){
            position = getNewPosition(terminalId);
        }
        return position;
    }

    /**
     * Returns one more than the highest position on the terminal; for example, positions 3 and 7
     * give 8. With no rows MAX is NULL, getInt reads it as 0, and the result is 1. An SQL error
     * leaves the initial 0.
     */
    private Integer getNewPosition(Integer terminalId){
        Integer position = 0;
        try (Connection con = DatabaseConnectionHelper.getInstance().getConnection()) {
            {
                String query = "SELECT MAX(position_in_terminal) as new_position FROM finger_terminal_relation\n" +
                        "WHERE t_id = ? \n";
                try (PreparedStatement preparedStatement = con.prepareStatement(query)){
                    preparedStatement.setInt(1,terminalId);
                    try(ResultSet rs = preparedStatement.executeQuery()){
                        if(rs.next()){
                            position = 1+rs.getInt("new_position");
                        }
                    }
                }
            }
        }catch(SQLException e){
            Log.logToFile_error("Method: FingerprintsDAO.getNewUnusedPosition; Error:" + e.getMessage());
            if(Constants.isDebug) {
                e.printStackTrace();
            }
        }

        return position;
    }

    /**
     * Writes state and position on one finger_terminal_relation row, chosen by id. An unknown id
     * changes nothing, and SQL errors are only logged.
     */
    public void updateState(Integer recordId, Integer state, Integer position){
        try (Connection con = DatabaseConnectionHelper.getInstance().getConnection()) {
            {
                String query = "UPDATE finger_terminal_relation \n" +
                        "SET state = ?, position_in_terminal = ? \n" +
                        "WHERE id = ? \n";
                try (PreparedStatement preparedStatement = con.prepareStatement(query)){
                    preparedStatement.setInt(1,state);
                    preparedStatement.setInt(2,position);
                    preparedStatement.setInt(3,recordId);
                    preparedStatement.executeUpdate();
                }
            }
        }catch(SQLException e){
            Log.logToFile_error("Method: FingerprintsDAO.updateState; Error:" + e.getMessage());
            if(Constants.isDebug) {
                e.printStackTrace();
            }
        }
    }
}
