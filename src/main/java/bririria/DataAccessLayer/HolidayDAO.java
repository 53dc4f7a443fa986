/*
 * Answers holiday questions for one day by matching holiday rows whose from-to range contains that
 * day. getHolidayOnDay returns the type and hour of each holiday that belongs to the worker or is
 * global. isLegalHolidayOnDate only reports whether any global holiday covers the day. Both
 * methods open their own connection and log failures, falling back to an empty list or false.
 */
package bririria.DataAccessLayer;

import activemodels.HolidayDBModel;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.javalite.activejdbc.Base;
import org.joda.time.DateTime;

import svt.PassPro.helpers.Log;
import svt.PassPro.mysqlDataAccessLayer.ActiveConnectionHandler;
import svt.PassPro.mysqlDataAccessLayer.DatabaseConnectionHelper;

import bririria.Models.Holiday;

public class HolidayDAO {
    public List<Holiday> getHolidayOnDay(int workerId, DateTime date) {
        List<Holiday> resultHolidays = new ArrayList<>();

        try (Connection con = DatabaseConnectionHelper.getInstance().getConnection()) {
            ActiveConnectionHandler.openLocalDB(con);

            // The day string fills the first placeholder and the range columns come from
            // HolidayDBModel. Because BETWEEN is inclusive, a holiday whose end equals the day
            // still matches. Global rows apply to every worker.
            List<HolidayDBModel> holidayDBModels = HolidayDBModel.find(
                    " ? BETWEEN " + HolidayDBModel.GET_COLUMN_FROM() + " AND " + HolidayDBModel.GET_COLUMN_TO() + " AND (" + "w_id" + " = ? OR " + "global" + " = ?)",
                    date.toString("yyyy-MM-dd"),
                    workerId,
                    1
            );

            for (HolidayDBModel holidayDBModel : holidayDBModels) {
                resultHolidays.add(new Holiday(holidayDBModel.getString("type"), holidayDBModel.getInteger("hour")));
            }
        } catch (Exception e) {
            Log.logToFile_error("Method: HolidayDAO.getHolidayOnDay; Error:" + e.getMessage());
        } finally {
            Base.close(true);
        }

        return resultHolidays;
    }

    public boolean isLegalHolidayOnDate(DateTime date) {
        try (Connection con = DatabaseConnectionHelper.getInstance().getConnection()) {
            ActiveConnectionHandler.openLocalDB(con);

            List<HolidayDBModel> holidayDBModels = HolidayDBModel.find(
                    " ? BETWEEN " + HolidayDBModel.GET_COLUMN_FROM() + " AND " + HolidayDBModel.GET_COLUMN_TO() + " AND " + "global" + " = ?",
                    date.toString("yyyy-MM-dd"),
                    1
            );

            // Returns true for one or more matching global rows. After an exception, control
            // instead reaches the final return false once the connection is closed.
            return holidayDBModels.size() > 0;
        } catch (Exception e) {
            Log.logToFile_error("Method: HolidayDAO.isLegalHolidayOnDate; Error:" + e.getMessage());
        } finally {
            Base.close(true);
        }

        return false;
    }
}
