/*
 * Builds the ReportDataHolder for a report period in two stages. initWorkers chooses the worker
 * ids, either a single worker or the group's members as of two days before periodEnd, and loads
 * those workers. It keeps only workers whose hire and fire dates fall inside the period.
 * getEventsForWorkerGroup calls initWorkers first, because its event query then walks the holder's
 * worker map. It adds each worker's active events in the period, for the given tg_id values, keyed
 * by worker and time. Each method opens and closes its own connection.
 */
package bririria.DataAccessLayer;

import activemodels.EventDBModel;
import activemodels.WorkerDBModel;
import activemodels.WorkerWorkergroupRelationDBModel;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.javalite.activejdbc.Base;
import org.javalite.common.Util;
import org.joda.time.DateTime;

import svt.PassPro.helpers.Log;
import svt.PassPro.mysqlDataAccessLayer.ActiveConnectionHandler;
import svt.PassPro.mysqlDataAccessLayer.DatabaseConnectionHelper;

import bririria.Models.Event;
import bririria.Models.ReportDataHolder;
import bririria.Models.WorkerHolder;

public class EventsDAO {
    /**
     * A workerId of zero or less selects the whole group. Membership is taken as of periodEnd
     * minus two days, so a period ending on day 10 uses day 8.
     */
    public void initWorkers(ReportDataHolder rawData, int workerGroupId, int workerId, DateTime periodStart, DateTime periodEnd) {
        List<Integer> ids = new ArrayList<>();
        if (workerId <= 0) {
            ids.addAll(getWorkersForGroup(workerGroupId, periodEnd.minusDays(2)));
        } else {
            ids.add(workerId);
        }
        List<WorkerDBModel> workers = new ArrayList<>();

        try(Connection con = DatabaseConnectionHelper.getInstance().getConnection()) {
            ActiveConnectionHandler.openLocalDB(con);
            // The ids are joined into the IN clause, so the list [3,7,9] gives "id in (3,7,9)".
            workers =  WorkerDBModel.find("id in ("+Util.join(ids,",")+")");
            for (WorkerDBModel w:workers){
                // A date that does not come after the epoch is treated as unset by the getTime() >
                // 0 checks. A parse failure jumps to the catch block and ends the loop, so later
                // workers are not added.
                Date hire_date = new SimpleDateFormat( "yyyy-MM-dd" ).parse(w.getString("hire_day"));
                Date fire_date = new SimpleDateFormat( "yyyy-MM-dd" ).parse(w.getString("fire_date"));
                Boolean ok = true;
                Integer workerDeleted = w.getInteger("deleted");
                // The worker is excluded when the hire date is on or after periodEnd minus two
                // days. With periodEnd on day 10, a hire on day 8 is excluded and a hire on day 7
                // is kept.
                if (hire_date.getTime() > 0) {
                    DateTime reportEnd = periodEnd.minusDays(2);
                    DateTime hireDateTime = new DateTime(hire_date);
                    if (reportEnd.isBefore(hireDateTime) || reportEnd.isEqual(hireDateTime)) {
                        System.out.println("Contractul angajatului inca nu a intrat in vigoare: " + w.getString("name"));
                        ok = false;
                    }
                }
                // The worker is excluded when periodStart plus one day is on or after the fire
                // date. With periodStart on day 1, a fire date of day 2 is excluded and day 3 is
                // kept.
                if (fire_date.getTime() > 0) {
                    DateTime reportStart = periodStart.plusDays(1);
                    DateTime fireDateTime = new DateTime(fire_date);
                    if (reportStart.isAfter(fireDateTime) || reportStart.isEqual(fireDateTime)) {
                        System.out.println("Contractul angajatului a fost desfiintat: " + w.getString("name"));
                        ok = false;
                    }else{
                        // fired after the report start: still counted as active for this report
                        if (workerDeleted == 1 && fireDateTime.isBeforeNow()) {
                            // Only the value passed to the holder changes; the database row keeps
                            // its deleted flag.
                            workerDeleted = 0;
                        }

                    }
                }
                if (ok) {
                    // The parsed fire date is passed as it was read, even when it counts as unset.
                    rawData.updateWorker(new WorkerHolder(w.getInteger("id"), workerDeleted, new DateTime(hire_date), new DateTime(fire_date)));
                }
            }

        } catch (Exception e) {
            Log.logToFile_error("Method: EventsDAO.initWorkers; Error:" + e.getMessage());
        }finally {
            Base.close();
        }
    }

    /**
     * Returns a raw List of Integer worker ids, or an empty list if the query fails. For each
     * worker the query finds the latest relation whose start date is on or before onDate, then
     * keeps the worker only if that relation points to this group. A worker who moved into group 4
     * on day 1 and into group 5 on day 6 counts for group 4 on day 5 and for group 5 on day 8.
     */
    public List getWorkersForGroup(int workerGroupId, DateTime onDate) {
        List<Integer> ids = new ArrayList<>();

        try(Connection con = DatabaseConnectionHelper.getInstance().getConnection()) {
            ActiveConnectionHandler.openLocalDB(con);

            // workers whose latest group move on or before the date is into this group
            List<WorkerWorkergroupRelationDBModel> relations = WorkerWorkergroupRelationDBModel.findBySQL("SELECT wwr.*" +
                    " FROM worker_wg_relation as wwr\n" +
                    " INNER JOIN (SELECT w_id, max(start_date) as last_move" +
                    " FROM worker_wg_relation\n" +
                    "WHERE start_date <= DATE(?)\n" +
                    "group by w_id) as lm\n" +
                    "ON wwr.w_id = lm.w_id AND wwr.start_date = lm.last_move\n" +
                    "WHERE wg_id = ?",
                    onDate.toString("yyyy-MM-dd"),
                    workerGroupId);

            ids = relations.stream()
                    .mapToInt(w -> w.getInteger("w_id"))
                    .boxed()
                    .collect(Collectors.toList());


        } catch (Exception e) {
            Log.logToFile_error("Method: EventsDAO.initWorkers; Error:" + e.getMessage());
        }finally {
            Base.close(true);
        }
        return ids;
    }

    /**
     * tgroups is a comma-separated list of tg_id values. Each worker in the holder gets a separate
     * query.
     */
    public ReportDataHolder getEventsForWorkerGroup (int workerGroupId, int workerId, DateTime periodStart, DateTime periodEnd, String tgroups) {
        ReportDataHolder rawData = new ReportDataHolder();
        initWorkers(rawData, workerGroupId, workerId, periodStart, periodEnd);
        try (Connection con = DatabaseConnectionHelper.getInstance().getConnection()) {
            ActiveConnectionHandler.openLocalDB(con);

            rawData.getWorkerMap().forEach((id, worker) -> {
                List<EventDBModel> resultEvents = new ArrayList<>();
                try {
                    // Parsing "2, 5,,9" gives [2,5,9] and the placeholders "?,?,?". Values are
                    // added to params in the same order as the ? marks: start, end, group ids,
                    // then worker id.
                    List<Integer> groupIds = parseIdList(tgroups);
                    String placeholders = String.join(",", Collections.nCopies(groupIds.size(), "?"));
                    List<Object> params = new ArrayList<>();
                    params.add(periodStart.toString("yyyy-MM-dd"));
                    params.add(periodEnd.toString("yyyy-MM-dd"));
                    params.addAll(groupIds);
                    params.add(id);
                    resultEvents = EventDBModel.find("time_s BETWEEN ? AND ?  AND tg_id IN (" + placeholders + ") " + " AND " + "active" + " = 1 " + " AND " + " w_id = ?",
                            params.toArray()
                    );

                    // Each event is keyed by its own w_id and time_s, and the same time value is
                    // stored inside the Event.
                    for (EventDBModel resultEvent : resultEvents) {
                        rawData.addEvent(
                                resultEvent.getInteger("w_id"),
                                new DateTime(resultEvent.getDate("time_s").getTime()),
                                new Event(
                                        resultEvent.getInteger("direction"),
                                        resultEvent.getInteger("apb"),
                                        new DateTime(resultEvent.getDate("time_s").getTime()),
                                        resultEvent.getInteger("id"),
                                        resultEvent.getInteger("w_id")
                                )
                        );
                    }
                } catch (Exception e) {
                    // A failure for one worker, including a bad tgroups token, is logged and the
                    // loop moves on to the next worker.
                    Log.logToFile_error("Method: EventsDAO.getEventsForGroup; Error:" + e.getMessage());
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            Base.close();
        }

        return rawData;
    }

    /**
     * Splits on commas, trims each part and skips blank parts. A non-numeric token throws
     * NumberFormatException.
     */
    private static List<Integer> parseIdList(String csv) {
        List<Integer> result = new ArrayList<>();
        for (String part : csv.split(",")) {
            String token = part.trim();
            if (!token.isEmpty()) {
                result.add(Integer.valueOf(token));
            }
        }
        return result;
    }
}
