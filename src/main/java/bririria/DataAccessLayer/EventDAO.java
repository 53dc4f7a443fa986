/*
 * Writes access events into the events, blocked_events and failed_events tables and counts events
 * since a given time. The insert overloads differ in how they handle connections. The list version
 * runs all inserts in one transaction on its own connection. One overload works on a connection
 * the caller supplies and leaves it open. The others open and close a connection per call and
 * return the generated row id. Errors are logged and reported through the return value (false, 0
 * or -1) rather than thrown.
 */
package bririria.DataAccessLayer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import svt.PassPro.helpers.Log;
import svt.PassPro.mysqlDataAccessLayer.DatabaseConnectionHelper;

import bririria.Models.Event;

public class EventDAO {


	/**
	 * Table name shared by the events inserts and the count query.
	 */
	private static final String TABLE_EVENTS= "events";

	/**
	 * Timestamp column that getEventCountAfter filters on; the inserts write the same column as
	 * time_s.
	 */
	private static final String COLUMN_EVENT_TIME= "time_s";

	/**
	 * Inserts every event in one transaction and returns true after the final commit; the first
	 * failing insert rolls back all rows inserted in this call and returns false. An empty list
	 * commits nothing and returns true.
	 */
	public boolean insertEventIntoDB(List<Event> events) {
		String query = "INSERT INTO " +TABLE_EVENTS+" (term_id, tg_id, direction, w_id,  wg_id, temp_id, time_s, type, apb, image_filename ) "
				+"VALUES  (?,?,?,?,?,?,?,?,?,?) ";
		try(Connection connection = DatabaseConnectionHelper.getInstance().getConnection()) {
			// With auto-commit off, no row of the batch is committed until commit is reached, so a
			// failure part-way can undo earlier rows.
			connection.setAutoCommit(false);
			for (Event e : events)
			{
				// A new statement is prepared for each event and closed when its iteration ends.
				try(PreparedStatement statement = connection.prepareStatement(query))
				{
					// prepare query statement
					statement.setInt(1, e.getTerminalId());
					statement.setInt(2, e.getTerminalGroupId());
					statement.setInt(3,e.getDirection());
					statement.setInt(4,e.getWorkerId());
					statement.setInt(5,e.getWorkergroupId());
					statement.setInt(6,e.getCardId());
					// JDBC binds by index, not call order, so setting slots 8 and 9 before the
					// timestamp in slot 7 still matches the column list.
					statement.setInt(8,e.getType());
					statement.setInt(9,e.getIsAntipassBackBlocked());
					statement.setString(7, e.getDateTimeString());
					statement.setString(10, e.get_imageIdString());
					//execute insert
					statement.executeUpdate();	
				}
				catch (SQLException e1) {
					// Rollback discards every row this call inserted before the failing one.
					Log.logToFile_error("Method: EventDAO.insertEventIntoDB - insert transaction error:" + e1.getMessage());
					// undo the insert 
					connection.rollback();
					connection.commit();
					return false;
				}
			}

			connection.commit();
			return true;
		} 
		catch (Exception e1) {
			Log.logToFile_error( "Method: EventDAO.insertEventIntoDB; Error:" + e1.getMessage());
			return false;
		}	
	}

	/**
	 * Uses the caller's connection without closing it or touching auto-commit, so the row joins
	 * whatever transaction the caller has open. Returns the generated id of the new row, or 0 on
	 * SQLException.
	 */
	public int insertEventIntoDB(Connection connection, Event e ) {

		String query = "INSERT INTO " +TABLE_EVENTS+" (term_id, tg_id, direction, w_id,  wg_id, temp_id, time_s, type, apb, image_filename ) "
				+"VALUES  (?,?,?,?,?,?,?,?,?,?) ";
	
		try (PreparedStatement statement = connection.prepareStatement(query,Statement.RETURN_GENERATED_KEYS)){
			// prepare query statement
			statement.setInt(1, e.getTerminalId());
			statement.setInt(2, e.getTerminalGroupId());
			statement.setInt(3,e.getDirection());
			statement.setInt(4,e.getWorkerId());
			statement.setInt(5,e.getWorkergroupId());
			statement.setInt(6,e.getCardId());
			statement.setInt(8,e.getType());
			statement.setInt(9,e.getIsAntipassBackBlocked());
			statement.setString(7, e.getDateTimeString());
			statement.setString(10, e.get_imageIdString());

			//execute insert
			statement.executeUpdate();	
			try (ResultSet rs = statement.getGeneratedKeys()) {
				// The single generated key is the id of the inserted row.
				rs.next();
				return rs.getInt(1);
			}
		}
		catch (SQLException e1) {
			Log.logToFile_error( "Method: EventDAO.insertEventIntoDB; Error:" + e1.getMessage());
			return 0;
		}
	

	}


	/**
	 * Same insert as the overload above, but on a connection opened and closed here. The row is
	 * committed according to that connection's own auto-commit setting. Returns the new id or 0.
	 */
	public int insertEventIntoDB(Event e ) {
		try(Connection connection = DatabaseConnectionHelper.getInstance().getConnection()) {
			String query = "INSERT INTO " +TABLE_EVENTS+" (term_id, tg_id, direction, w_id,  wg_id, temp_id, time_s, type, apb, image_filename ) "
					+"VALUES  (?,?,?,?,?,?,?,?,?,?) ";
			try (PreparedStatement statement = connection.prepareStatement(query,Statement.RETURN_GENERATED_KEYS)){
				// prepare query statement
				statement.setInt(1, e.getTerminalId());
				statement.setInt(2, e.getTerminalGroupId());
				statement.setInt(3,e.getDirection());
				statement.setInt(4,e.getWorkerId());
				statement.setInt(5,e.getWorkergroupId());
				statement.setInt(6,e.getCardId());
				statement.setInt(8,e.getType());
				statement.setInt(9,e.getIsAntipassBackBlocked());
				statement.setString(7, e.getDateTimeString());
				statement.setString(10, e.get_imageIdString());

				//execute insert
				statement.executeUpdate();	
				try (ResultSet rs = statement.getGeneratedKeys()) {
					rs.next();
					return rs.getInt(1);
				}
			}
		} catch (SQLException e1) {
			Log.logToFile_error( "Method: EventDAO.insertEventIntoDB; Error:" + e1.getMessage());
			return 0;
		}
	}



	/**
	 * Stores a rejected event in blocked_events; slot 9 holds the msg text where events hold the
	 * apb flag.
	 */
	public int insertBlockedEventIntoDB(Event e, String msg ) {

		try(Connection connection = DatabaseConnectionHelper.getInstance().getConnection()) {
			String query = "INSERT INTO blocked_events (term_id, tg_id, direction, w_id, wg_id, temp_id, time_s, type, msg, image_filename ) "
					+"VALUES  (?,?,?,?,?,?,?,?,?,?) ";
			try (PreparedStatement statement = connection.prepareStatement(query,Statement.RETURN_GENERATED_KEYS)){
				// prepare query statement
				statement.setInt(1, e.getTerminalId());
				statement.setInt(2, e.getTerminalGroupId());
				statement.setInt(3,e.getDirection());
				statement.setInt(4,e.getWorkerId());
				statement.setInt(5,e.getWorkergroupId());
				statement.setInt(6,e.getCardId());
				statement.setInt(8,e.getType());
				statement.setString(9,msg);
				statement.setString(7, e.getDateTimeString());
				statement.setString(10, e.get_imageIdString());

				//execute insert
				statement.executeUpdate();	
				try (ResultSet rs = statement.getGeneratedKeys()) {
					rs.next();
					return rs.getInt(1);
				}
			}
		} 
		catch (SQLException e1) {
			Log.logToFile_error("Method: EventDAO.insertBlockedEventIntoDB; Error:" + e1.getMessage());
			return 0;
		}
	}



	/**
	 * failed_events keeps only terminal, direction, time and image name, under the column names
	 * t_id and atTime; returns the new id or 0.
	 */
	public int insertFailedEvent(Event e ) {
		try(Connection connection = DatabaseConnectionHelper.getInstance().getConnection()) {
			String query = "INSERT INTO failed_events (t_id, direction, atTime, image_filename ) "
					+"VALUES  (?,?,?,?) ";
			try (PreparedStatement statement = connection.prepareStatement(query,Statement.RETURN_GENERATED_KEYS)){
				// prepare query statement
				statement.setInt(1, e.getTerminalId());
				statement.setInt(2,e.getDirection());
				statement.setString(3, e.getDateTimeString());
				statement.setString(4, e.get_imageIdString());
				//execute insert
				statement.executeUpdate();	
				try (ResultSet rs = statement.getGeneratedKeys()) {
					rs.next();
					return rs.getInt(1);
				}
			}
		} 
		catch (SQLException e1) {
			Log.logToFile_error("Method: EventDAO.insertFailedEvent; Error:" + e1.getMessage());
			return 0;
		}
	}
	
	/**
	 * Counts events whose time_s is at or after dateString, with the comparison done by the
	 * database on the string as passed; returns -1 on any failure.
	 */
	public int getEventCountAfter(String dateString) {
		try(Connection connection = DatabaseConnectionHelper.getInstance().getConnection()) {
			final String SQL = " SELECT count(*) FROM "
					+ TABLE_EVENTS + " WHERE " + COLUMN_EVENT_TIME + " >= ?";

			try (PreparedStatement preparedStatement = connection.prepareStatement(SQL)){
				preparedStatement.setString(1, dateString);
				try (ResultSet resultSet = preparedStatement.executeQuery()) {
					// count(*) returns exactly one row, so first() lands on it; the -1 branch
					// covers an empty result.
					if (resultSet.first())
						return resultSet.getInt(1);
					else
						return-1;
				}
			}

		} catch (Exception e) {
			// Failures here are printed to the console, not written through Log, and then fall
			// through to the -1 return.
			e.printStackTrace();
		}
		return -1;
	}



}
