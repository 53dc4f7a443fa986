/*
 * Loads the settings for one report, identified by the id given at construction, and writes its
 * progress back. getReportGenerationSettings borrows a pooled connection and opens the local
 * database on it. It then gathers the report's terminal group ids into a comma list and reads the
 * period and worker fields from the report stack row. refreshComplitionValue updates progress,
 * error and status text on that same row. Each public method closes the ActiveJDBC connection in
 * finally, so the calls are independent and need no set order.
 */
package bririria.DataAccessLayer;

import activemodels.ReportStackDBModel;
import activemodels.ReportTerminalGroupRelationDBModel;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.javalite.activejdbc.Base;
import org.javalite.common.Util;

import svt.PassPro.helpers.Log;
import svt.PassPro.mysqlDataAccessLayer.ActiveConnectionHandler;
import svt.PassPro.mysqlDataAccessLayer.DatabaseConnectionHelper;

import bririria.Models.ReportGenerationSettings;

public class ReportSettingsDAO
{
    /**
     * Row id used both as report_id in the relation table and as id in the report stack table.
     */
    private final int reportSettingId;
    
    public ReportSettingsDAO(int settingID)
    {
        reportSettingId = settingID;
    }
    /**
     * Must run while a database connection is open on this thread, since it issues an ActiveJDBC
     * query; getReportGenerationSettings opens one first. Returns the ids joined with a comma and
     * a space, e.g. rows with 3 and 7 give "3, 7". Returns an empty string when no rows match or
     * the query fails.
     */
    private String getTerminalGroupsForReport()
    {
        String terminalGroups = "";
        try
        {
            List<ReportTerminalGroupRelationDBModel> reportRelations = ReportTerminalGroupRelationDBModel.find("report_id = ?",reportSettingId);            
            List<Integer> ids = new ArrayList();
            for(ReportTerminalGroupRelationDBModel reportRelation:reportRelations)
            {
                ids.add(reportRelation.getInteger("terminalgroup_id"));              
            }
            if (ids.size()>0)
            {
                terminalGroups = Util.join(ids, ", ");
            }
        }
        catch(Exception e)
        {
            Log.logToFile_error("Method: ReportSettingsDAO.getTerminalGroupsForReport; Error:"+e.getMessage());
            e.printStackTrace();
        }
        return terminalGroups;
    }
    public ReportGenerationSettings getReportGenerationSettings()
    {
        ReportGenerationSettings reportGenerationSettings = null;
        try(Connection con = DatabaseConnectionHelper.getInstance().getConnection())
        {
            ActiveConnectionHandler.openLocalDB(con);
            String terminalGroups = getTerminalGroupsForReport();
            // An empty string means either no groups or a lookup error; in both cases null is
            // returned, and finally still closes the connection.
            if (terminalGroups.compareTo("") == 0)
            {
                Log.logToFile_error("No terminal groups selected for report!");
                return reportGenerationSettings;
            }
            // If no row has this id, findFirst yields null and the reads below throw, which the
            // catch turns into a null result.
            ReportStackDBModel reportStackDBModel = ReportStackDBModel.findFirst("id = ?", reportSettingId);
            
            reportGenerationSettings = new ReportGenerationSettings(reportStackDBModel.getInteger("periodStart"), 
                                                                               reportStackDBModel.getInteger("periodEnd"), 
                                                                               reportStackDBModel.getInteger("workers_group_id"), 
                                                                               reportStackDBModel.getInteger("worker_id"), 
                                                                               terminalGroups);
        }
        catch(Exception e)
        {
            Log.logToFile_error("Method: ReportSettingsDAO.getReportGenerationSettings; Error:"+e.getMessage());
            e.printStackTrace();
        }
        finally {
            Base.close(true);
        }
        return reportGenerationSettings; 
    }   
    /**
     * Rounds the new value to a whole number before storing it, e.g. 42.6 is saved as 43. Returns
     * the save outcome, or false when the row can't be loaded or saved.
     */
    public Boolean refreshComplitionValue(float newValue, String errMessage, String statusMessage)
    {
        try(Connection con = DatabaseConnectionHelper.getInstance().getConnection())
        {
            ActiveConnectionHandler.openLocalDB(con);
            ReportStackDBModel reportStackDBModel = ReportStackDBModel.findFirst("id = ?", reportSettingId);
            reportStackDBModel.setFloat("complitionPercent",Math.round(newValue));
            reportStackDBModel.setString("errorMessage",errMessage);
            reportStackDBModel.setString("statusText",statusMessage);
            // Turns off ActiveJDBC's automatic timestamp updates for this save.
            reportStackDBModel.manageTime(false);
            return reportStackDBModel.saveIt();
            
        }
        catch(Exception e)
        {
            Log.logToFile_error("Method: ReportSettingsDAO.refreshComplitionValue; Error:"+e.getMessage());
            e.printStackTrace();
        }
        finally {
            Base.close(true);
        }
        return false;
    }  
}
