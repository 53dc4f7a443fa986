/*
 * Looks up the working hours a worker is scheduled for on a given day, reading ActiveJDBC models
 * over a pooled connection that is closed again in finally. The worker's latest group assignment
 * on or before the date selects which group timetable applies. The start and end times are
 * converted to minutes inside a TimeTable.
 */
package bririria.DataAccessLayer;

import activemodels.TimetableDBModel;
import activemodels.WorkerWorkergroupRelationDBModel;

import java.sql.Connection;
import java.util.Iterator;
import java.util.List;

import org.javalite.activejdbc.Base;
import org.joda.time.DateTime;

import svt.PassPro.helpers.Log;
import svt.PassPro.helpers.Util;
import svt.PassPro.mysqlDataAccessLayer.ActiveConnectionHandler;
import svt.PassPro.mysqlDataAccessLayer.DatabaseConnectionHelper;

import bririria.Models.TimeTable;

public class TimeTableDAO {

    public Boolean isTimetable() {
        return true;
    }

    /**
     * Returns null when the worker has no group relation up to the date, when no timetable row
     * matches, or when any step throws.
     */
    public TimeTable getTimeTable_v3(int workerId, DateTime queryDate) {
        TimeTable resultTimeTable = null;
        try (Connection con = DatabaseConnectionHelper.getInstance().getConnection()) {
            ActiveConnectionHandler.openLocalDB(con);

            List<WorkerWorkergroupRelationDBModel> relationDBModels = WorkerWorkergroupRelationDBModel.find("w_id = ? AND start_date <= ?", workerId, queryDate.toString("yyyy-MM-dd")).orderBy("start_date DESC ");
            TimetableDBModel timetableDBModel = null;
            // Only the most recent work group relation is considered
            Iterator<WorkerWorkergroupRelationDBModel> iterator = relationDBModels.iterator();
            if (iterator.hasNext()) {
                WorkerWorkergroupRelationDBModel relationDBModel = iterator.next();
                // Matches either the group's shared row (worker_id 0) or a row for this worker;
                // rows are sorted by ascending group_id and the first one is taken.
                List<TimetableDBModel> timetables = TimetableDBModel.find("on_date = ? AND (  ( group_id = ?  AND worker_id = ?  ) OR (worker_id = ? ) )", queryDate.toString("yyyy-MM-dd"), relationDBModel.getInteger("wg_id"), 0, workerId).orderBy(" group_id asc");
                if (timetables != null && !timetables.isEmpty()) {
                    timetableDBModel = timetables.get(0);
                }
            }
            if (timetableDBModel != null) {
                // Start and end are MySQL time strings that Util turns into minute counts.
                resultTimeTable = new TimeTable(queryDate, Util.parseMySQLTimeStringToMinutes(timetableDBModel.getString("start_time")), Util.parseMySQLTimeStringToMinutes(timetableDBModel.getString("end_time")));
            }
        } catch (Exception e) {
            Log.logToFile_error("Method: TimeTableDAO.getTimeTable_v2; Error:" + e.getMessage());
        } finally {
            Base.close(true);
        }
        return resultTimeTable;

    }
}
