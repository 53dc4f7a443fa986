/*
 * Reads access-control data for workers from the access_controll, timetable_v2 and events tables.
 * getAccessControllSettings fetches the rule set for a worker group at a terminal group.
 * hasTimeTable checks whether the current time lies within today's timetable window, widened by
 * the in and out offsets. getLastEventDirection reports the direction of the newest event from the
 * past day, for anti-passback. Each method opens its own connection, and errors are swallowed and
 * turn into null, false or -1 respectively.
 */
package bririria.DataAccessLayer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import svt.PassPro.helpers.Log;
import svt.PassPro.mysqlDataAccessLayer.DatabaseConnectionHelper;

import bririria.Models.AccessControllSettings;
import bririria.Models.Worker;

public class AccessControllDAO {

	/**
	 * Returns null when no row matches or on any error. When both a specific tg_id row and a
	 * tg_id = 0 row match, the specific row wins.
	 */
	public AccessControllSettings getAccessControllSettings(int workersGroupID, int terminalsGroupID) throws SQLException {
		AccessControllSettings acs = null;
		try( Connection connection = DatabaseConnectionHelper.getInstance().getConnection()) {
			String query = "SELECT * FROM "
					+ "access_controll "
					+ "WHERE "
					+ "wg_id = ? AND "
					+ "(tg_id = ? OR tg_id = 0) "
					+ "ORDER BY tg_id DESC";

			 try(PreparedStatement statement = connection.prepareStatement(query)) {
				 statement.setInt(1, workersGroupID);
				 statement.setInt(2, terminalsGroupID);

				 try ( ResultSet resultSet = statement.executeQuery()) {
					 Boolean ap;
					 Boolean apb;
					 Boolean acb;
					 Boolean timetable;
					 Boolean holiday_access;
					 int in_offset;
					 int out_offset;
					 int acl;

					 // Only the first, highest-tg_id row is turned into settings; the break
					 // ignores any later rows.
					 while (resultSet.next()) {
						 ap = resultSet.getInt("AntiPassback_active") == 1;
						 apb = resultSet.getInt("AntiPassback_blocking") == 1;
						 acb = resultSet.getInt("AccessControll_blocking") == 1;
						 // The column is inverted: timetable_inactive = 0 means the timetable
						 // applies, so timetable becomes true.
						 timetable = resultSet.getInt("timetable_inactive") == 0;
						 holiday_access = resultSet.getInt("holiday_access") == 1;
						 in_offset = resultSet.getInt("in_offset");
						 out_offset = resultSet.getInt("out_offset");
						 acl = resultSet.getInt("AccessControll_levels");
						 acs = new AccessControllSettings(timetable, holiday_access, ap, apb, acb, acl, in_offset, out_offset);
						 break;
					 }
				 }
			 }
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return acs;
	}
	
	public Boolean hasTimeTable( Worker worker, int inOffset, int outOffset ) {
		 
				
		// Offsets are minutes, and ?*60 turns them into seconds for SEC_TO_TIME. The first
		// parameter widens start_time and the second widens end_time. For example, start 08:00
		// with an inOffset of 15 opens the window at 07:45.
		String worker_query ="SELECT *, IF ( ( curtime()  "
							+ " BETWEEN     "
							+ " SUBTIME(TIME(start_time), SEC_TO_TIME(?*60) ) "
							+ " AND    "
							+ " ADDTIME(TIME(end_time),SEC_TO_TIME(?*60) ))    "
							+ " , 1, 0 ) as isAtTime FROM timetable_v2"
							+ "\nWHERE( group_id = 0 AND worker_id = ?"
							+ "\n AND DATE(on_date) = DATE(NOW())) ";
				
		
		// Here the time test sits in the WHERE clause, so any returned row means the worker is
		// inside the window. The group id is bound first, then the two offsets.
		String group_query = "SELECT * FROM timetable_v2"
							+ "\nWHERE( group_id = ? AND worker_id = 0"
							+ "\nAND DATE(on_date) = DATE(NOW()) "
							+ "\nAND ( curtime()     "
	     					+ " BETWEEN         "
	     					+ " SUBTIME(TIME(start_time),SEC_TO_TIME(?*60) ) "
	                        + "\n     AND         "
	                        + " ADDTIME(TIME(end_time),SEC_TO_TIME(?*60) ) )) ";
		
		try ( Connection connection= DatabaseConnectionHelper.getInstance().getConnection()){
			PreparedStatement statement = connection.prepareStatement(worker_query);
			statement.setInt(1, inOffset);
			statement.setInt(2, outOffset);
			statement.setInt(3, worker.getWorkerId());
			ResultSet resultSet = statement.executeQuery();
			// A worker-specific row for today takes precedence: its isAtTime decides the result
			// even when it is 0, and the group query is then not run.
			if (resultSet.first()){
					boolean isAtTime = 1 == resultSet.getInt("isAtTime");
					resultSet.close();
					return isAtTime;
			}else {
				
				PreparedStatement groupStatement = connection.prepareStatement(group_query);
				groupStatement.setInt(1, worker.getWorkerGroupId());
				groupStatement.setInt(2, inOffset);
				groupStatement.setInt(3, outOffset);
				ResultSet groupResultSet = groupStatement.executeQuery();
				// Any matching group row counts as being on schedule.
				if (groupResultSet.first()) return true;
				groupResultSet.close();
				groupStatement.close();
			}
			
			
			statement.close();
		} catch (SQLException ex) {
			Log.logToFile_error("Can't get access controll settings(hasTimeTable)! Error: "+ex.getMessage());
		}
		return false;
	}
	
	/**
	 * Returns -1 when this worker has no event at this terminal group in the last 24 hours.
	 * Otherwise it returns the direction column of the newest such event.
	 */
	public int getLastEventDirection(int workerId, int terminalsGroupdID){
		int retVal = -1;
		
		try(Connection connection = DatabaseConnectionHelper.getInstance().getConnection()) {
			String query = "SELECT * FROM events "
					+ "WHERE "
					+ "w_id = ? "
					+ " AND tg_id = ? "
					+ " AND time_s > SUBDATE( NOW(), INTERVAL 1 DAY ) "
					+ " ORDER BY time_s DESC "
					+ " LIMIT 0,1 ";
                        
			
			 try( PreparedStatement statement = connection.prepareStatement(query)) {
				 
				 
				 statement.setInt(1, workerId);
				 statement.setInt(2, terminalsGroupdID);
				 

				 try (ResultSet resultSet = statement.executeQuery()) {
     
					 while (resultSet.next()) {		 
						 retVal = resultSet.getInt("direction");
						 break;
					 }
				 }
				 }
		}catch (SQLException ex) {
			Log.logToFile_error("Can't get last event direction for anti pass back! Error: "+ex.getMessage());
		}		
		
		
		return retVal;
	}
        
        
}
