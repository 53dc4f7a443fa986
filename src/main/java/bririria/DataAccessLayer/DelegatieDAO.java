/*
 * Looks up a worker's delegation record for one calendar day and turns it into a Delegatie model.
 * The method returns null when no row matches or when a SQLException occurs.
 */
package bririria.DataAccessLayer;

import activemodels.DelegatieDBModel;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;

import org.javalite.activejdbc.Base;
import org.joda.time.DateTime;

import svt.PassPro.mysqlDataAccessLayer.ActiveConnectionHandler;
import svt.PassPro.mysqlDataAccessLayer.DatabaseConnectionHelper;

import bririria.Models.Delegatie;

public class DelegatieDAO {
    public Delegatie getDelegatii(int workerId, DateTime date) {
        Delegatie resultDelegatie = null;

        try (Connection con = DatabaseConnectionHelper.getInstance().getConnection()) {
            ActiveConnectionHandler.openLocalDB(con);

            // Matches on the yyyy-MM-dd day string, so the time part of the given DateTime is
            // ignored. findFirst keeps only one row even if several match.
            DelegatieDBModel delegatie = DelegatieDBModel.findFirst("worker_id = ? AND onDate = ?", workerId, date.toString("yyyy-MM-dd"));
            if (delegatie != null) {
                Date delegatieDate = delegatie.getDate("onDate");
                resultDelegatie = new Delegatie(
                        new DateTime(delegatieDate.getTime()),
                        delegatie.getLong("worked_hours"),
                        delegatie.getLong("overtime_hours")
                );
            }
        } catch (SQLException e) {
            // Only SQLException is caught, and the method then returns null. Other exceptions
            // propagate to the caller after the finally block has closed the connection.
            e.printStackTrace();
        } finally {
            Base.close();
        }

        return resultDelegatie;
    }
}
