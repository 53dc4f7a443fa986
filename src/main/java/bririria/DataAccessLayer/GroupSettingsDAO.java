/*
 * Reads one worker group row that is not marked deleted and copies its timing limits, flags and
 * day-type settings into a GroupSettings object. The method returns null if the row is missing or
 * the read fails.
 */
package bririria.DataAccessLayer;

import activemodels.WorkerGroupDBModel;

import java.sql.Connection;

import org.javalite.activejdbc.Base;

import svt.PassPro.helpers.Log;
import svt.PassPro.mysqlDataAccessLayer.ActiveConnectionHandler;
import svt.PassPro.mysqlDataAccessLayer.DatabaseConnectionHelper;

import bririria.Models.GroupSettings;

public class GroupSettingsDAO {
    public GroupSettings getGroupReportGenerationSettings(int workerGroupId) {
        GroupSettings gs = null;

        try (Connection con = DatabaseConnectionHelper.getInstance().getConnection()) {
            ActiveConnectionHandler.openLocalDB(con);

            // The deleted = 0 filter makes a deleted group look the same as a missing one.
            // findFirst then yields null, the first getInteger call throws, the error is logged,
            // and gs stays null.
            WorkerGroupDBModel workerGroup = WorkerGroupDBModel.findFirst("id = ? AND deleted = ? ", workerGroupId, 0);
            // The columns are passed by position and every argument is an Integer. If this order
            // drifts from the GroupSettings constructor, values land in the wrong fields without
            // any compile error.
            gs = new GroupSettings(
                    workerGroup.getInteger("in_out_offset"),
                    workerGroup.getInteger("max_late"),
                    workerGroup.getInteger("overtime_offset"),
                    workerGroup.getInteger("max_worktime"),
                    workerGroup.getInteger("overtimeLimitAfter"),
                    workerGroup.getInteger("normalWorktime"),
                    workerGroup.getInteger("normalWorktimeMinutes"),
                    workerGroup.getInteger("overtimeLimitBefore"),
                    workerGroup.getInteger("dailyBreakInMinutes"),
                    workerGroup.getInteger("weeklyWorkdaysNum"),
                    workerGroup.getInteger("lateOffset"),
                    workerGroup.getInteger("f_overtimeCompansateLates"),
                    workerGroup.getInteger("f_breaktime_is_indoor"),
                    workerGroup.getInteger("f_countLates"),
                    workerGroup.getInteger("f_countOvertime"),
                    workerGroup.getInteger("f_outime_as_workhours"),
                    workerGroup.getInteger("f_raportStrict"),
                    workerGroup.getInteger("zileNormOreSuplimentare"),
                    workerGroup.getInteger("zileNormOreNoapte"),
                    workerGroup.getInteger("zileNormOreSupliNoapte"),
                    workerGroup.getInteger("zileWeekendOreNormale"),
                    workerGroup.getInteger("zileWeekendOreSuplimentare"),
                    workerGroup.getInteger("zileWeekendOreNoapte"),
                    workerGroup.getInteger("zileWeekendSupliNoapte"),
                    workerGroup.getInteger("zileSarbOreNormale"),
                    workerGroup.getInteger("zileSarbOreSuplimentare"),
                    workerGroup.getInteger("zileSarbOreNoapte"),
                    workerGroup.getInteger("zileSarbSupliNoapte"),
                    workerGroup.getInteger("nighthourStart"),
                    workerGroup.getInteger("nighthourEnd"),
                    workerGroup.getInteger("f_rotunjire"),
                    workerGroup.getInteger("f_overtime_limit_apply_for_rests"),
                    workerGroup.getInteger("overtime_offset_min")

                    );
        } catch (Exception e) {
            Log.logToFile_error("Method: GroupSettingsDAO.getGroupReportGenerationSettings; Error:" + e.getMessage());
        }finally {
            Base.close(true);
        }

        return gs;
    }

}
