/*
 * Checks whether a worker is blacklisted for a terminal group by counting matching rows in the
 * blacklist table. The two validate overloads run the same query. One takes the group id from a
 * Terminal and the other takes it directly, and both return true when the count is zero. On an
 * SQLException, the error is logged at SEVERE and the initial true is returned.
 */
package bririria.DataAccessLayer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import svt.PassPro.mysqlDataAccessLayer.DatabaseConnectionHelper;

import bririria.Models.Terminal;
import bririria.Models.Worker;

public class BlacklistDAO {

	/**
	 * These table and column names are spliced into the query text of both overloads.
	 */
	private static final String TABLE_BLACKLIST = "blacklist";
	private static final String COLUMN_TERMINAL_GROUP_ID = "tg_id";
	private static final String COLUMN_WORKER_ID = "w_id";

	// Returns true (valid) if the worker is not blacklisted for the terminal group
	public boolean validate(Worker worker, Terminal terminal) {
		boolean result = true;
		try (Connection connection = DatabaseConnectionHelper.getInstance().getConnection()){

			String query = " select count(*) from " + TABLE_BLACKLIST + " where " + COLUMN_WORKER_ID + " = ? "
					+ " and " + COLUMN_TERMINAL_GROUP_ID + " = ? ";
			try (PreparedStatement preparedStatement = connection.prepareStatement(query)){
			

				preparedStatement.setInt(1, worker.getWorkerId());
				preparedStatement.setInt(2, terminal.getTerminalGroupId());

				try (ResultSet resultSet = preparedStatement.executeQuery()){			

					if (resultSet.first()) {

						// count(*) always produces one row. A count of 0 gives true, and a count
						// of 2 gives false.
						result = 0 == resultSet.getInt(1);
					}
				}
			}
		} catch (SQLException ex) {
			Logger.getLogger(BlacklistDAO.class.getName()).log(Level.SEVERE, null,
					ex);
		}
		return result;
	}
	
	

	public boolean validate(Worker worker, Integer tGroup) {
		boolean result = true;
		try(Connection connection = DatabaseConnectionHelper.getInstance().getConnection()) {

			String query = " select count(*) from " + TABLE_BLACKLIST + " where " + COLUMN_WORKER_ID + " = ? "
					+ " and " + COLUMN_TERMINAL_GROUP_ID + " = ? ";

			try(PreparedStatement preparedStatement = connection.prepareStatement(query))
			{			

				preparedStatement.setInt(1, worker.getWorkerId());
				// Binding the Integer unboxes it, so a null tGroup throws NullPointerException,
				// which the SQLException catch does not handle.
				preparedStatement.setInt(2, tGroup);
				try(ResultSet resultSet = preparedStatement.executeQuery()) {
					if (resultSet.first()) {
						result = 0 == resultSet.getInt(1);
					}
				}
			}
		} catch (SQLException ex) {
			Logger.getLogger(BlacklistDAO.class.getName()).log(Level.SEVERE, null,
					ex);
		}
		return result;
	}
        
        
        
}
