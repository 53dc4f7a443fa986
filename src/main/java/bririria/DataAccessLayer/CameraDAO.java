/*
 * Reads enabled rows from the cameras table through the connection helper and turns them into
 * model objects. One query returns recording settings for a single terminal as a list. The other
 * merges rows that share a stream address across a set of terminals into one Camera per address,
 * keyed by "ip:port". Both methods open and close their own connection per call. On a SQLException
 * they log the error and return whatever was collected so far, which may be empty.
 */
package bririria.DataAccessLayer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import svt.PassPro.helpers.Constants;
import svt.PassPro.helpers.Log;
import svt.PassPro.mysqlDataAccessLayer.DatabaseConnectionHelper;

import bririria.Models.Camera;
import bririria.Models.ImageRecordSetting;

public class CameraDAO {

	/**
	 * Builds one ImageRecordSetting per enabled row of the terminal, in result order; a terminal
	 * with no enabled cameras yields an empty list, not null.
	 */
	public List<ImageRecordSetting> getRecordingSettingsFromDB(int terminalId ){
		List<ImageRecordSetting> CameraArray = new ArrayList<>();
		try(Connection connection = DatabaseConnectionHelper.getInstance().getConnection()) {
			String query = " SELECT * "
					+" FROM cameras WHERE enabled = 1 "
					+" AND terminal_id = ?";
		
			try (PreparedStatement preparedStatement = connection.prepareStatement(query)){
				preparedStatement.setInt(1, terminalId);
				try (ResultSet resultSet = preparedStatement.executeQuery()) {
					while (resultSet.next()) {
						ImageRecordSetting cam = new ImageRecordSetting
								(resultSet.getInt("terminal_id"),
										resultSet.getString("stream_ip") +":"+ resultSet.getInt("stream_port"),
										resultSet.getString("cam_name"),
										resultSet.getInt("save_image"),
										resultSet.getInt("sample_image_sec"),
										resultSet.getInt("direction"),
										resultSet.getInt("nuuo_port")
										);
						CameraArray.add(cam);
					}
				}
			}
		} 
		catch (SQLException e1) {
			Log.logToFile_error( "Method: CameraDAO.getCamerasFromDB; Error:" + e1.getMessage());
		if (Constants.isDebug)
			e1.printStackTrace();
		}	
		return CameraArray;
	}

	/**
	 * terminalIds is a comma-separated list such as "3, 7"; each entry becomes one placeholder,
	 * and spaces are trimmed when binding.
	 */
	public ConcurrentHashMap<String, Camera> getCamerasFromDB(String terminalIds ) {
		ConcurrentHashMap<String, Camera> CameraArray = new ConcurrentHashMap<String, Camera>();
		try (Connection connection = DatabaseConnectionHelper.getInstance().getConnection()) {
			// A null list yields zero ids and so no placeholders in the IN clause.
			String[] ids = terminalIds == null ? new String[0] : terminalIds.split(",");
			// Grouping by the "ip:port" string merges rows of one stream attached to several
			// terminals; GROUP_CONCAT gathers their terminal_id values into "terminals", while the
			// other columns come from one row of the group.
			String query = " SELECT * , GROUP_CONCAT(terminal_id) as terminals"
					+" FROM cameras WHERE enabled = 1 "
					+" AND terminal_id in ("+String.join(",", Collections.nCopies(ids.length, "?"))+")"
					+" GROUP BY CONCAT(stream_ip,':',stream_port) ";
			try ( PreparedStatement preparedStatement = connection.prepareStatement(query)){
				// bind each terminal id of the comma-separated list as its own parameter
				for (int i = 0; i < ids.length; i++)
					preparedStatement.setString(i + 1, ids[i].trim());
				try (ResultSet resultSet = preparedStatement.executeQuery()) {
					while (resultSet.next()) {
						// A value such as "3,7" becomes [3, 7]; each entry is parsed with
						// Integer.parseInt, which throws NumberFormatException, not SQLException,
						// on a non-numeric entry.
						List<String> tIdsAsString = Arrays.asList(resultSet.getString("terminals").split(","));
						List<Integer> terminals = tIdsAsString.stream().mapToInt(Integer::parseInt).boxed().collect(Collectors.toList());
						Camera cam = new Camera(resultSet.getString("cam_name"), resultSet.getString("stream_ip"), resultSet.getInt("stream_port"),
								resultSet.getString("stream_link"),	resultSet.getString("stream_user"), resultSet.getString("stream_password"), terminals);
						// The key matches the grouping expression, so each stream address appears
						// once; a later put with the same key would replace the earlier camera.
						String idString = resultSet.getString("stream_ip")+":"+resultSet.getInt("stream_port");
						CameraArray.put(idString, cam);
					}
				}
			}
		} catch (SQLException e1) {
			Log.logToFile_error( "Method: CameraDAO.getCamerasFromDB; Error:" + e1.getMessage());
		if (Constants.isDebug)
			e1.printStackTrace();
		}
		return CameraArray;
	}

}
