/*
 * Copies events left in the local SQLite store into the main database one at a time, over one
 * connection that try-with-resources closes. Each event is inserted first and deleted locally only
 * after the insert returns a positive result. A non-positive result or an SQLException ends the
 * run and leaves that event and the later ones for the next call.
 */
package bririria.helpers;

import java.sql.Connection;
import java.sql.SQLException;

import svt.PassPro.helpers.Log;
import svt.PassPro.mysqlDataAccessLayer.DatabaseConnectionHelper;

import bririria.DataAccessLayer.SQLiteEventDAO;
import bririria.Models.Event;

public class Syncronizer {

    public Syncronizer(){};
    
    public static void syncEvents(){
        SQLiteEventDAO eventDAO = new SQLiteEventDAO();
        int unsavedEvents = eventDAO.getUnsavedEventCount();
        Log.logToFile_notification(unsavedEvents +" lost events found in local storage! Start to sync!");
        
        Event event = null;
        try (Connection connection = DatabaseConnectionHelper.getInstance().getConnection()) 
        {
            // Fetches the first unsaved event afresh on each pass, so the loop moves on only after
            // the saved event has been deleted locally.
            while((event = eventDAO.getFirstUnsavedEvent()) != null)
            {
                //insert unsaved events from local SQLite database into MySQL database
                int mysqlDBInsertValidation = event.insertIntoDB(connection, false);
                // A zero or negative result counts as a failed insert, and the event is kept
                // locally.
                if (mysqlDBInsertValidation <= 0)
                {
                    Log.logToFile_error("There are unsaved events not saved to main DB.");
                    break;
                }
                //delete local unsaved event
                eventDAO.deleteUnsavedEvent(event);
            }

        } catch (SQLException e) {
            Log.logToFile_error("There are unsaved events not saved to main DB. Error: "+e.getMessage());
        }
    }
    
}
