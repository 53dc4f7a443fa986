/*
 * Counts rows in blocked_events whose time_s is at or after a given start. It returns -1 when no
 * row comes back or any exception occurs, and the exception's stack trace is printed.
 */
package bririria.DataAccessLayer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import svt.PassPro.mysqlDataAccessLayer.DatabaseConnectionHelper;

public class BlockedEventDAO {

        private static final String TABLE_BLOCKED_EVENTS = "blocked_events";
        private static final String COLUMN_EVENT_TIME = "time_s";


        public int getBlockedEventCountAfter(String startDate)
	{
            try (Connection connection = DatabaseConnectionHelper.getInstance().getConnection()) {

		String query = " SELECT count(*) FROM " + TABLE_BLOCKED_EVENTS + " WHERE " + COLUMN_EVENT_TIME + " >= ?";
		try (PreparedStatement preparedStatement = connection.prepareStatement(query)) {
			
			// startDate is bound as text and compared by the database with time_s. It needs a
			// date-time form the database can compare, such as 'YYYY-MM-DD HH:MM:SS'.
			preparedStatement.setString(1, startDate);
			try (ResultSet resultSet = preparedStatement.executeQuery()) {
				if (resultSet.first()) {
					return resultSet.getInt(1);
				}
			}
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return -1;
    }
	
}
