/*
 * Collects push registration ids of Android clients, filtered by application type and optionally
 * by user class. A client is kept only if its web user is activated and its linked worker is not
 * deleted. The two convenience methods pass app types 1 and 2 with userClass -1, which turns off
 * the class filter. A database error is logged and the ids gathered so far are returned.
 */
package bririria.DataAccessLayer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import svt.PassPro.helpers.Constants;
import svt.PassPro.helpers.Log;
import svt.PassPro.mysqlDataAccessLayer.DatabaseConnectionHelper;

public class AndroidDAO {
 
	
	public List<String> get_manager_RegistrationIds() {
		return get_RegistrationIds(1,-1);
	}
	
	public List<String> get_employee_RegistrationIds() {
		return get_RegistrationIds(2,-1);
	}
	
	public List<String> get_RegistrationIds(int application_type, int userClass) {
		
		List<String> ids = new ArrayList<>();
	
		
		try (Connection connection = DatabaseConnectionHelper.getInstance().getConnection()){

			// The WHERE tests on wu and w drop clients whose web user or worker row is missing,
			// despite the LEFT JOINs.
			String query = "SELECT * FROM android_clients as app LEFT JOIN webuser_users as wu ON app.webuser_id = wu.id LEFT JOIN workers as w ON wu.w_id = w.id "
					+ "WHERE app_type = ? AND wu.activated = 1 AND w.deleted = 0 ";
			// userClass is appended as an int literal, not a bound parameter. Any negative value
			// leaves the class unfiltered.
			if(userClass>=0)query+="AND wu.class = "+userClass;
			try(PreparedStatement preparedStatement = connection.prepareStatement(query))
			{			
				preparedStatement.setInt(1, application_type);
				
				try(ResultSet resultSet = preparedStatement.executeQuery())
				{	
					while(resultSet.next()) {
						ids.add(resultSet.getString("registration_id"));
					}			
				}
			}
		} catch (SQLException e) {

			Log.logToFile_error("Method: AndroidDAO.get_RegistrationIds; Error:"+e.getMessage());
			if(Constants.isDebug)e.printStackTrace();
		}
	
		return ids;
	}
}
