/*
 * Stores one worker-day of computed report figures under the report id given at construction, and
 * clears everything stored under that id. insertData writes the totals row first, and only if that
 * insert succeeds does it write the rounded-values row, linked by the new row's generated id, and
 * then one link row per event. The two private helpers open no connection of their own, so they
 * run only inside insertData's open connection. deleteOldValues removes the rows in all three
 * tables for the report id inside a single transaction.
 */
package bririria.DataAccessLayer;

import activemodels.ReportEventDBModel;
import activemodels.ReportInfoDBModel;
import activemodels.ReportsRoundedValues;

import java.sql.Connection;
import java.util.List;

import org.javalite.activejdbc.Base;
import org.joda.time.DateTime;

import svt.PassPro.helpers.Log;
import svt.PassPro.mysqlDataAccessLayer.ActiveConnectionHandler;
import svt.PassPro.mysqlDataAccessLayer.DatabaseConnectionHelper;

import bririria.Models.DailyTotals;
import bririria.Models.Event;
import bririria.Models.RoundedValues;

public class CalculatedDataDAO {
    /**
     * Report id stamped on every row this instance writes and used as the key for deletion. The
     * totals and event tables call the column reports_stack_id, while the rounded-values table
     * calls it report_stack_id.
     */
    private int reportId;

    public CalculatedDataDAO(int reportId) {
        this.reportId = reportId;
    }

    public void insertData(int workerID, DateTime date, DailyTotals totals, RoundedValues rv, List<Event> events) {
        try (Connection con = DatabaseConnectionHelper.getInstance().getConnection()) {
            ActiveConnectionHandler.openLocalDB(con);

            ReportInfoDBModel reportInfo = new ReportInfoDBModel();
            reportInfo.setInteger("reports_stack_id", reportId);
            reportInfo.setInteger("workers_id",workerID);
            // The day is stored as a yyyy-MM-dd string, so a DateTime at 14:30 on the 5th becomes
            // just that day's date and the time of day is dropped.
            reportInfo.setString("reportDate", date.toString("yyyy-MM-dd"));
            reportInfo.setLong("totalWorked", totals.getTotalWorked());
            reportInfo.setLong("totalIn", totals.getTotalIn());
            reportInfo.setLong("totalOut", totals.getTotalOut());
            reportInfo.setLong("lates", totals.getIntarzieri());
            reportInfo.setLong("normalHours", totals.getOreNormale());
            reportInfo.setLong("nightHours", totals.getOreNoapte());
            reportInfo.setLong("holidayHours", totals.getOreSarbatori());
            reportInfo.setLong("overtime1", totals.getOreSuplimentare1());
            reportInfo.setLong("overtime2", totals.getOreSuplimentare2());
            reportInfo.setLong("missingHours", totals.getOreLipsa());
            reportInfo.setLong("motivateServici", totals.getOreMotivateServiciu());
            reportInfo.setLong("motivatePersonal", totals.getOreMotivatePersonale());
            reportInfo.setLong("breakTime", totals.getBreakTime());

            // When insert() returns false nothing else is written for this day. The generated id
            // read after the insert becomes report_info_id in the rounded-values row.
            if(reportInfo.insert()){
                insertRoundedVlaues(rv, workerID, date, reportInfo.getInteger("id"));
                insertEventRelations(date, events);
            }

        } catch (Exception e) {
            // Any exception, including one thrown by the rounded-values insert, is logged and not
            // rethrown, so the caller cannot tell that the day was not fully stored.
            Log.logToFile_error("Method: CalculatedDataDAO.insertData; Error:" + e.getMessage());
        }finally {
            Base.close(true);
        }
    }

    /**
     * Has no try block of its own, so a failure here propagates to insertData's catch and the
     * event links are then not written.
     */
    private void insertRoundedVlaues(RoundedValues rv, int workerId, DateTime date, int reportInfoId) {
        ReportsRoundedValues rrv = new ReportsRoundedValues();
        rrv.setInteger("report_stack_id",reportId);
        rrv.setInteger("workerId",workerId);
        rrv.setString("reportDate",date.toString("yyyy-MM-dd"));
        rrv.setString("holidays",rv.getHolidayJSON());
        rrv.setInteger("normalHours",rv.getRoundedNormal());
        rrv.setInteger("nightHours",rv.getRoundedNight());
        rrv.setInteger("overtime1",rv.getRoundedOvertime1());
        rrv.setInteger("overtime2",rv.getRoundedOvertime2());
        rrv.setInteger("nationalHolidayHours",rv.getRoundedLegalHolidays());
        rrv.setInteger("delegationHours",rv.getDelegations());
        rrv.setInteger("missingHours",rv.getRoundedMissing());
        rrv.setInteger("roundedHours",rv.getRoundedCount());
        rrv.setInteger("report_info_id",reportInfoId);
        rrv.insert();
    }

    /**
     * All link rows for the day are written in one transaction. workers_id is taken from each
     * Event rather than from insertData's workerID, and an empty list commits a transaction with
     * no inserts. Errors are logged here, so insertData's catch never sees them.
     */
    private void insertEventRelations(DateTime date, List<Event> events) {
        try {
            Base.openTransaction();
            for(Event event:events){
                ReportEventDBModel reportEvent = new ReportEventDBModel();
                reportEvent.setInteger("reports_stack_id", reportId);
                reportEvent.setString("reportDate", date.toString("yyyy-MM-dd"));
                reportEvent.setInteger("events_id", event.getEventId());
                reportEvent.setInteger("workers_id", event.getWorkerID());

                reportEvent.insert();
            }
            Base.commitTransaction();

        } catch (Exception e) {
            Log.logToFile_error("Method: CalculatedDataDAO.insertEventRelations; Error:" + e.getMessage());
        }
    }

    /**
     * Deletes all totals, event-link and rounded-values rows for reportId. The three deletes are
     * committed together in one transaction.
     */
    public void deleteOldValues() {
        try (Connection con = DatabaseConnectionHelper.getInstance().getConnection()) {
            ActiveConnectionHandler.openLocalDB(con);
            Base.openTransaction();

            ReportInfoDBModel.delete("reports_stack_id = ? ", reportId);
            ReportEventDBModel.delete("reports_stack_id = ? ", reportId);
            ReportsRoundedValues.delete("report_stack_id = ? ", reportId);

            Base.commitTransaction();

        } catch (Exception e) {
            Log.logToFile_error("Method: CalculatedDataDAO.deleteOldValues; Error:" + e.getMessage());
        }finally {
            Base.close();
        }
    }
}
