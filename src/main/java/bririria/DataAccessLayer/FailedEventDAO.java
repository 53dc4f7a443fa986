/*
 * Counts failed events whose atTime is at or after the given timestamp, using a connection from
 * DatabaseConnectionHelper for the one query.
 */
package bririria.DataAccessLayer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import svt.PassPro.mysqlDataAccessLayer.DatabaseConnectionHelper;

public class FailedEventDAO {

    private  static final String TABLE_FAILED_EVENTS = "failed_events";
    private static final String COLUMN_EVENT_TIME = "atTime";

    public int getFailedEventCountAfter(String datetime){
        try (Connection con = DatabaseConnectionHelper.getInstance().getConnection()) {
            {
                // The timestamp is bound as a string parameter, so the database does the
                // conversion and comparison against atTime. Only the fixed table and column names
                // are concatenated into the query.
                String query = " SELECT count(*) FROM " + TABLE_FAILED_EVENTS + " WHERE "+COLUMN_EVENT_TIME+" >= ?";
                try (PreparedStatement preparedStatement = con.prepareStatement(query)){
                    preparedStatement.setString(1,datetime);
                    try(ResultSet rs = preparedStatement.executeQuery()){
                        if(rs.first()){
                            return rs.getInt(1);
                        }
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // Returns -1 on any exception or when no row comes back, so callers can tell this apart
        // from a real count of zero.
        return -1;
    }
}
