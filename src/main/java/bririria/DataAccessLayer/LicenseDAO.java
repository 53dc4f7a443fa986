/*
 * Reads and clears values in the settings table, where each row pairs a name with a value. The
 * license is cleared by blanking its value rather than deleting the row, so get_license_string
 * then reads an empty string.
 */
package bririria.DataAccessLayer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import svt.PassPro.helpers.Constants;
import svt.PassPro.helpers.Log;
import svt.PassPro.mysqlDataAccessLayer.DatabaseConnectionHelper;

public class LicenseDAO {

    /**
     * Sets the value of every row named 'license' to an empty string and leaves rows with other
     * names unchanged.
     */
    public void delete_license_info(){
        try (Connection con = DatabaseConnectionHelper.getInstance().getConnection()) {
            {
                String query = "UPDATE settings SET value = '' "+
                        " WHERE name = 'license'";

                try (PreparedStatement preparedStatement = con.prepareStatement(query)){
                    preparedStatement.executeUpdate();
                }
            }
        } catch(SQLException e){
            Log.logToFile_error("Method: LicenseDAO.delete_license_info; Error:" + e.getMessage());
            if(Constants.isDebug) e.printStackTrace();
        }
    }

    /**
     * Returns the value of the first 'license' row. It returns an empty string when there is no
     * row or an SQL error occurs, so callers see a cleared license and a missing one the same way.
     */
    public String get_license_string(){
        String license="";
        try (Connection con = DatabaseConnectionHelper.getInstance().getConnection()) {
            {
                String query = " SELECT value  FROM settings WHERE name = 'license'";
                try (PreparedStatement preparedStatement = con.prepareStatement(query)){
                    try(ResultSet rs = preparedStatement.executeQuery()){
                        if(rs.next()){
                            license = rs.getString("value");
                        }
                    }
                }
            }
        }catch(SQLException e){
            Log.logToFile_error("Method: LicenseDAO.get_license_string; Error:" + e.getMessage());
            if(Constants.isDebug) e.printStackTrace();
        }
        return license;
    }

    /**
     * Works like get_license_string, but for the 'facturaId' setting. It returns an empty string
     * when the row is absent or on error, and the ResultSet yields null if the stored value is SQL
     * NULL.
     */
    public String get_factura_id(){
        String facturaId="";
        try (Connection con = DatabaseConnectionHelper.getInstance().getConnection()) {
            {
                String query = " SELECT value  FROM settings WHERE name = 'facturaId'";
                try (PreparedStatement preparedStatement = con.prepareStatement(query)){
                    try(ResultSet rs = preparedStatement.executeQuery()){
                        if(rs.next()){
                            facturaId = rs.getString("value");
                        }
                    }
                }
            }
        }catch(SQLException e){
            Log.logToFile_error("Method: LicenseDAO.get_factura_id; Error:" + e.getMessage());
            if(Constants.isDebug) e.printStackTrace();
        }
        return facturaId;
    }
}
