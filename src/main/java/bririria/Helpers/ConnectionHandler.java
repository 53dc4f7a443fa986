/*
 * Opens and closes the ActiveJDBC connection bound to the calling thread for one of three
 * databases, named local, central and monitor in SettingsFile. Each open method first closes any
 * connection already held, then opens the new one. It reports whether that connection answers a
 * validity check within two seconds. Failures of Base.open itself are not caught and reach the
 * caller.
 */
package bririria.Helpers;

import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.javalite.activejdbc.Base;

import svt.PassPro.helpers.SettingsFile;

public class ConnectionHandler {
    /**
     * Unlike the central and monitor methods, passes the credentials in a Properties object so
     * that multiSubnetFailover can be sent to the driver as well.
     */
    public static boolean openLocalDB() 
    {
        ConnectionHandler.closeDB();
        Properties connectionProperties = new Properties();
        connectionProperties.setProperty("user", SettingsFile.getDbUser("local"));
        connectionProperties.setProperty("password", SettingsFile.getDbPassword("local"));
        connectionProperties.setProperty("multiSubnetFailover", "true");
        Base.open(SettingsFile.getDbDriver("local"), SettingsFile.getDbUrl("local"), connectionProperties);
        boolean result = false;
        
        try {
            result = Base.connection().isValid(2); // check if connection is valid, with a 2 second timeout
        } catch (SQLException ex) {
            // A failed check is logged here and the method returns false.
            Logger.getLogger(ConnectionHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return result;
    }

    public static boolean openCentralDB() 
    {
        ConnectionHandler.closeDB();
        Base.open(SettingsFile.getDbDriver("central"), SettingsFile.getDbUrl("central"), SettingsFile.getDbUser("central"), SettingsFile.getDbPassword("central"));
        boolean result = false;
        
        try {
            result = Base.connection().isValid(2); // check if connection is valid, with a 2 second timeout
        } catch (SQLException ex) {
            Logger.getLogger(ConnectionHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        return result;
    }
    
    public static boolean openMonitorDB()
    {
        ConnectionHandler.closeDB();
        Base.open(SettingsFile.getDbDriver("monitor"), SettingsFile.getDbUrl("monitor"), SettingsFile.getDbUser("monitor"), SettingsFile.getDbPassword("monitor"));
        boolean result = false;
        try {
            result = Base.connection().isValid(2); // check if connection is valid, with a 2 second timeout
        } catch (SQLException ex) {
            Logger.getLogger(ConnectionHandler.class.getName()).log(Level.SEVERE, null, ex);
        }
        return result;
    }
    
    /**
     * Swallows every exception, so it can be called when no connection is open.
     */
    public static void closeDB()
    {
        try{
            Base.close(true);
        }catch(Exception e){}
    }
    
    /**
     * Errors, such as having no open transaction, are ignored.
     */
    public static void rollbackTransaction()
    {
        try{Base.rollbackTransaction();}catch(Exception e){}
    }
    
}
