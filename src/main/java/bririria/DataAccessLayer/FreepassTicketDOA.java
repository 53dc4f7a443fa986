/*
 * Loads one worker's free-pass tickets for a day whose anulat column is 0 and turns each one into
 * a FreepassTicket. Each ticket holds an epoch-seconds timestamp, a duration in minutes and the
 * countable flag. A failure is logged and returns whatever list was built up to that point.
 */
package bririria.DataAccessLayer;

import activemodels.FreepassDBModel;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.javalite.activejdbc.Base;
import org.joda.time.DateTime;

import svt.PassPro.helpers.Log;
import svt.PassPro.mysqlDataAccessLayer.ActiveConnectionHandler;
import svt.PassPro.mysqlDataAccessLayer.DatabaseConnectionHelper;

import bririria.Models.FreepassTicket;

public class FreepassTicketDOA {
    public List<FreepassTicket> getFreepassTickets(int workerId, DateTime date){
        List<FreepassTicket> resultTickets = new ArrayList<>();

        try (Connection con = DatabaseConnectionHelper.getInstance().getConnection()) {
            ActiveConnectionHandler.openLocalDB(con);
            // The day is matched with LIKE on "%yyyy-MM-dd%", so any aTime whose text contains
            // that day matches.
            List<FreepassDBModel> freepassDBModels = FreepassDBModel.find("w_id = ? and aTime LIKE ? and anulat = ? ", workerId, "%" + date.toString("yyyy-MM-dd") + "%", 0);
            for(FreepassDBModel freepassDBModel :freepassDBModels){
                // Milliseconds are divided by 1000 and cast to int seconds. The duration is
                // hours*60+minutes, so 2 hours 15 minutes gives 135.
                resultTickets.add(new FreepassTicket((int) (freepassDBModel.getDate("aTime").getTime()/1000), freepassDBModel.getInteger("hours")*60+freepassDBModel.getInteger("minutes"), freepassDBModel.getInteger("countable")));
            }
        }catch (Exception e){
            Log.logToFile_error("Method: FreepassTicketDOA.getFreepassTickets; Error:" + e.getMessage());
        }finally {
            Base.close();
        }

        return resultTickets;
    }
}
