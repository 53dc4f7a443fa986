/*
 * Runs once as its own program: takes the card numbers that are keys of the map from
 * AccessCardDAO, wraps each as a "card" form pair, and posts that one list to protect/cards.cgi on
 * every terminal from ServerDataObjects except those of type 3, logging each send.
 */
package terminalsync;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import svt.PassPro.helpers.Log;

import bririria.DataAccessLayer.AccessCardDAO;
import bririria.Models.Terminal;
import bririria.helpers.HTTP_helper;
import bririria.server.ServerDataObjects;

/**
 * One pass: sends the access card numbers of the database to every loaded terminal whose type is
 * not 3.
 */
public class TerminalSync {

    public static void main(String[] args) {
        List<NameValuePair> cards = new ArrayList<>();
        for (String cardNumber : new AccessCardDAO().getCardsFromDB().keySet()) {
            cards.add(new BasicNameValuePair("card", cardNumber));
        }
        for (Terminal t : ServerDataObjects.getInstance().Terminals.getAllTerminalObjects()) {
            if (t.getTerminalType() != 3) {
                HTTP_helper.post_http_url(t.getUserName(), t.getUserPassword(), t.getIpAddress(), t.getHttpPort(), "protect/cards.cgi", cards);
                // The count is the size of the shared list, so it is the same for every terminal.
                Log.logToFile_notification("Cards sent to " + t.getTerminalName() + ": " + cards.size());
            }
        }
    }
}
