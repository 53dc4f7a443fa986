/*
 * Keeps this server's row in the online_servers table up to date and reads or resets its refresh
 * flag. Each method gets a connection from DatabaseConnectionHelper and closes it through
 * try-with-resources when it returns. A server is found by name when registering and by MAC
 * address for the flag, and SQL errors are logged rather than thrown.
 */
package bririria.DataAccessLayer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import svt.PassPro.helpers.Constants;
import svt.PassPro.helpers.Log;
import svt.PassPro.mysqlDataAccessLayer.DatabaseConnectionHelper;

public class ServerInfoDAO {
    /**
     * Registers by name: the id lookup decides between updating that row and inserting a new one.
     * The lookup and the write are separate statements with no transaction around them.
     */
    public void insertServerInformation(String ServerName,String serverIp,int serverPort, int baseGroup,String macAdddress, String externalIp,String version )
    {
        try (Connection connection = DatabaseConnectionHelper.getInstance().getConnection()) {
            String query = "SELECT id FROM online_servers WHERE name = ?";
            // 0 stands for not found, which relies on real ids being positive; if several rows
            // share the name, the last one read wins.
            int serverId=0;
            try (PreparedStatement statement = connection.prepareStatement(query))
            {
                statement.setString(1, ServerName);
                try (ResultSet resultSet = statement.executeQuery())
                {
                    while (resultSet.next()) {
                           serverId = resultSet.getInt(1);
                    }
                }
            }
            if (serverId>0) { // if server already exists
                query = "UPDATE online_servers SET base_terminal_group = ?, server_local_ipaddress = ?, server_local_port = ?, mac = ?," +
                        " sync_flag = 0, server_extern_ipaddress = ?, server_extern_port = ?, server_version = ? WHERE id = ?";
                // Besides refreshing the address fields, this update resets sync_flag to 0.
                PreparedStatement st = connection.prepareStatement(query);
                st.setInt(1, baseGroup);
                st.setString(2, serverIp);
                st.setInt(3, serverPort);
                st.setString(4, macAdddress);
                st.setString(5,externalIp);
                st.setInt(6, serverPort);
                st.setString(7,version);
                st.setInt(8, serverId);
                st.executeUpdate();
                st.close();

            }
           else { // if server not exists
                // Columns not listed here, such as sync_flag and refresh_flag, take the table's
                // default values.
                query = "INSERT INTO online_servers (name, base_terminal_group, server_local_ipaddress, server_local_port, mac," +
                       " server_extern_ipaddress, server_extern_port, server_version ) VALUES (?,?,?,?,?,?,?,?)";
                PreparedStatement st = connection.prepareStatement(query);
                st.setString(1, ServerName);
                st.setInt(2, baseGroup);
                st.setString(3, serverIp);
                st.setInt(4, serverPort);
                st.setString(5, macAdddress);
                st.setString(6,externalIp);
                st.setInt(7, serverPort);
                st.setString(8,version);
                st.executeUpdate();
                st.close();
            }

        } catch (SQLException e) {
            Log.logToFile_error("Method: ServerInfoDAO.insertServerInformation; Error:"+ e.getMessage());
            if (Constants.isDebug)
                e.printStackTrace();
        }
    }

    /**
     * Returns the highest refresh_flag among rows with this MAC. MAX over no rows gives SQL NULL,
     * which getInt reads as 0, the same value returned on error.
     */
    public int getRefreshFlagValue(String macAddress)
    {
        int flag = 0;
        try (Connection connection = DatabaseConnectionHelper.getInstance().getConnection()) {
            String query = "SELECT MAX(refresh_flag) as flag FROM online_servers WHERE mac = ?";
            try (PreparedStatement statement = connection.prepareStatement(query))
            {
                statement.setString(1,macAddress);
                try (ResultSet resultSet = statement.executeQuery())
                {
                    if (resultSet.first())
                      flag = resultSet.getInt("flag");
                }
            }

        } catch (SQLException e) {
            Log.logToFile_error("Method: ServerInfoDAO.getRefreshFlagValue; Error:"+ e.getMessage());
            if (Constants.isDebug)
                e.printStackTrace();
        }
      return flag;
    }

    /**
     * Sets refresh_flag to 0 on every row with this MAC, so a following getRefreshFlagValue
     * returns 0 until something sets the flag again.
     */
    public void clearRefreshFlag(String macAddress)
    {
        String query = "UPDATE online_servers SET refresh_flag = 0 WHERE mac = ?";
        try (Connection connection = DatabaseConnectionHelper.getInstance().getConnection()) {

            try (PreparedStatement statement = connection.prepareStatement(query))
            {
                statement.setString(1,macAddress);

                statement.executeUpdate();
            }
        }
        catch (SQLException e) {
            Log.logToFile_error("Method: ServerInfoDAO.clearRefreshFlag; Error:"+ e.getMessage());
            if (Constants.isDebug)
                e.printStackTrace();
        }

    }

}
