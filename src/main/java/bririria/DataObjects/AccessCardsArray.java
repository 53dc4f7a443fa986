/*
 * Holds access cards in a map keyed by card number, filled once from AccessCardDAO in the
 * constructor. Cards can be looked up by number or by card id; clear() empties the map, and no
 * method here refills it.
 */
package bririria.DataObjects;

import java.util.Map;

import svt.PassPro.helpers.Log;

import bririria.DataAccessLayer.AccessCardDAO;
import bririria.Models.AccessCard;

public class AccessCardsArray {
    
    private Map<String, AccessCard> accessCards;
    
    public AccessCardsArray() {
        AccessCardDAO acDAO = new AccessCardDAO();
        accessCards = acDAO.getCardsFromDB();
    }
    
    public int getAccessCardCount() {
       return accessCards.size(); 
    }
    
    /**
     * Returns the card stored under the number. It returns null when nothing is stored there, or
     * when the stored card's own number differs from the key; that mismatch is logged as error
     * 999.
     */
    public AccessCard getAccessCardObject(String cardNumber) {
        AccessCard card = accessCards.get(cardNumber);
        
        if ( card != null &&  !cardNumber.equals(card.getCardNumber()) ) {
            // something bad happen
            Log.logToFile_error("\nERROR 999:\nCARD AUTHENTICATION ERROR!!! card received: "+cardNumber+";card found: "+card.getCardNumber()+";\n\n");
            return null;
        }
        return card;
    }

    /**
     * Scans every card, so the cost grows with the card count. Returns the number of the first
     * card with that id in map iteration order, or an empty string if none matches.
     */
    public String getAccessCardNumber(int cardId) {
       for( Map.Entry<String, AccessCard> entry : accessCards.entrySet()) {
           AccessCard card = entry.getValue();
           if(card.getCardId() == cardId ) return card.getCardNumber();
       }
       return "";
    }
    
    public void clear() {
        accessCards.clear();
    }
}
