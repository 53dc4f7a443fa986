/*
 * Pushes every stored fingerprint template with w_id above 0 to each fingerprint terminal. The
 * rows are first read, in id order, into one list of alternating id and tpl form fields. A query
 * failure is logged and nothing is sent. The same list is then posted to every terminal of type 2,
 * with acknowledgements switched off for the duration of each post.
 */
package bririria.controllers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import svt.PassPro.helpers.Log;
import svt.PassPro.mysqlDataAccessLayer.DatabaseConnectionHelper;

import bririria.Models.Terminal;
import bririria.helpers.HTTP_helper;
import bririria.server.ServerDataObjects;

/**
 * One pass: sends the stored fingerprint templates, each under its template id, to every
 * fingerprint terminal (type 2).
 */
public class FP_SyncronizerThread implements Runnable {

    @Override
    public void run() {
        List<NameValuePair> templates = new ArrayList<>();
        try (Connection con = DatabaseConnectionHelper.getInstance().getConnection();
                PreparedStatement pst = con.prepareStatement("SELECT id, tpl FROM templates_fpc WHERE w_id > ? ORDER BY id")) {
            // Binding 0 keeps only templates whose w_id is above 0.
            pst.setInt(1, 0);
            try (ResultSet rs = pst.executeQuery()) {
                while (rs.next()) {
                    // Pairs always go id then tpl, so the row count is half the list size.
                    templates.add(new BasicNameValuePair("id", "" + rs.getInt("id")));
                    templates.add(new BasicNameValuePair("tpl", Base64.encodeBase64String(rs.getBytes("tpl"))));
                }
            }
        } catch (SQLException e) {
            Log.logToFile_error("Method: FP_SyncronizerThread.run; Error:" + e.getMessage());
            return;
        }
        for (Terminal t : ServerDataObjects.getInstance().Terminals.getAllTerminalObjects()) {
            if (t.getTerminalType() == 2) {
                // Acknowledgements are switched back on right after the post, whatever it
                // returned; an empty list is still posted.
                t.disable_Ack();
                HTTP_helper.post_http_url(t.getUserName(), t.getUserPassword(), t.getIpAddress(), t.getHttpPort(), "protect/fingers.cgi", templates);
                t.enable_Ack();
                // Three templates make six fields, logged as 3.
                Log.logToFile_notification("Fingerprints sent to " + t.getTerminalName() + ": " + templates.size() / 2);
            }
        }
    }
}
