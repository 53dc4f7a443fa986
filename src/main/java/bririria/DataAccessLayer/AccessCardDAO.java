/*
 * Loads every access card linked to a non-deleted worker into a map keyed by the card number text.
 * Each call opens its own connection, closed by try-with-resources. A database error is logged and
 * the cards gathered before it are returned, so the map may be partial or empty.
 */
package bririria.DataAccessLayer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import svt.PassPro.helpers.Constants;
import svt.PassPro.helpers.Log;
import svt.PassPro.mysqlDataAccessLayer.DatabaseConnectionHelper;

import bririria.Models.AccessCard;

public class AccessCardDAO {


	public Map<String, AccessCard> getCardsFromDB() {

		Map<String, AccessCard> CardArray = new ConcurrentHashMap<>();

		try(Connection connection = DatabaseConnectionHelper.getInstance().getConnection()) {

			// Rows with no matching worker have a NULL workers.deleted and fail the WHERE test, so
			// this LEFT JOIN keeps only cards whose worker exists.
			String query = " SELECT access_cards.id as cardId, w_id, card_number, workers.name as workerName FROM access_cards"
					+ " LEFT JOIN workers ON workers.id = access_cards.w_id "
					+ " WHERE w_id > 0 AND workers.deleted = 0";

			PreparedStatement pst = connection.prepareStatement(query);
			ResultSet result = pst.executeQuery();


			while(result.next()) {
				try {
					// Reading card_number as a long and concatenating it gives plain decimal text
					// for the key. The catch below logs a NumberFormatException and skips only
					// that row.
					AccessCard ac = new AccessCard(
							result.getInt("cardId"),
							result.getInt("w_id"),
							result.getString("workerName"),
							""+result.getLong("card_number"));
				
					// If two rows share a card number, the later row overwrites the earlier one.
					CardArray.put(ac.getCardNumber(), ac);
				} catch(NumberFormatException ex)
				{
					Log.logToFile_error("Card number not integer: "+result.getString("card_number")+"; id: "+result.getInt("cardId")+", workerId: "+result.getInt("w_id")+"Error: "+ ex.getMessage());
				}
			}

			result.close();
			pst.close();

		} catch (SQLException e) {

			Log.logToFile_error("Method: AccessCardDAO.getCardsFromDB; Error:"+e.getMessage());
			if(Constants.isDebug)e.printStackTrace();
		}

		return CardArray;
	}
}
