/*
 * Computes worked-time totals for each worker and day of a report period, stores them, and writes
 * progress percentages and status messages as it goes. The constructor loads report settings and
 * clears earlier results, then loads workers with their events, then group settings, and computes
 * the progress share per worker; each later step runs only while isOk is still true.
 * startCalculate refuses to run if any load failed, then handles workers in parallel. For each
 * worker it pairs raw events into intervals, picks a calculation window per day, totals that
 * window with DailyWorktimeCalculator, accumulates rounding through PeriodTotalizer and saves the
 * day.
 */
package bririria.Controllers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

import svt.PassPro.helpers.Log;

import bririria.DataAccessLayer.CalculatedDataDAO;
import bririria.DataAccessLayer.DelegatieDAO;
import bririria.DataAccessLayer.EventsDAO;
import bririria.DataAccessLayer.FreepassTicketDOA;
import bririria.DataAccessLayer.GroupSettingsDAO;
import bririria.DataAccessLayer.HolidayDAO;
import bririria.DataAccessLayer.ReportSettingsDAO;
import bririria.DataAccessLayer.TimeTableDAO;
import bririria.Helpers.SVTException;
import bririria.Models.CalculationInterval;
import bririria.Models.DayHolder;
import bririria.Models.Event;
import bririria.Models.GroupSettings;
import bririria.Models.ReportDataHolder;
import bririria.Models.ReportGenerationSettings;
import bririria.Models.TimeTable;
import bririria.Models.TimeTableHolder;
import bririria.Models.WorkerHolder;

public class ReportGenerator
{

    private int reportId;
    private ReportGenerationSettings rs = null;
    private ReportDataHolder reportData = null;
    private GroupSettings groupSettings = null;
    /**
     * Count of finished workers, shared by the parallel worker threads and only changed inside
     * synchronized(this).
     */
    private int workerCountIndex = 0;
    /**
     * Progress share of one worker out of the 80 points left after loading; with 40 workers each
     * adds 2 points.
     */
    private float percentByWorker = 0;
    /**
     * Cleared by any init step whose DAO returns null, which also skips the remaining init steps.
     */
    private boolean isOk = true;



    /**
     * The steps must run in this order, because initRaportData and initGroupSettings read values
     * from rs.
     */
    public ReportGenerator( int reportId ) {

        this.reportId = reportId;
        refreshResolutionPercent(1, "Aplicația a pornit!");
        if (isOk) {
            initReportSettings();
        }
        if (isOk) {
            initRaportData();
        }
        if (isOk) {
            initGroupSettings();
        }
        if (isOk) {
            // With zero workers, float division gives infinity instead of throwing, and the worker
            // loop then has nothing to run.
            percentByWorker = 80.0F / reportData.getWorkerCount();
        }
    }


    /**
     * Old calculated values for this report are deleted even when the settings come back null.
     */
    private void initReportSettings() {
        refreshResolutionPercent(1, "Informații raport citite!");
        ReportSettingsDAO rsDAO = new ReportSettingsDAO(this.reportId);
        rs = rsDAO.getReportGenerationSettings();
        if (rs == null) {
            isOk = false;
        }
        CalculatedDataDAO cddao = new CalculatedDataDAO(this.reportId);
        cddao.deleteOldValues();
        Log.logToFile_notification("ReportStack OK");
        refreshResolutionPercent(5, "Raport încărcat!");
    }

    private void initRaportData() {
        refreshResolutionPercent(6, "Încărcare utilizatori!");
        EventsDAO eventsDAO = new EventsDAO();
        // Workers and their events are limited to the group, worker, period and terminal groups
        // taken from the report settings.
        this.reportData = eventsDAO.getEventsForWorkerGroup( rs.getWorkerGroupId(), rs.getWorkerId(), rs.getPeriodStartDate(), rs.getPeriodEndDate(), rs.getTerminalGroups());
        if (this.reportData == null) {
            isOk = false;
        }
        Log.logToFile_notification("UserData OK");
        refreshResolutionPercent(10, "Utilizatori încărcați!");
    }

    /**
     * Builds one timetable entry per day of the period, keyed by that day, with one DAO query per
     * day, so the cost grows with period length times worker count.
     */
    private TimeTableHolder getTimeTable(int workerId) {
        TimeTableHolder ttData = new TimeTableHolder();
        TimeTableDAO ttDAO = new TimeTableDAO();
        for (int i = 0; i < rs.getPeriodLengthInDays(); i++) {
            TimeTable ttForDay = ttDAO.getTimeTable_v3( workerId, rs.getPeriodStartDate().plusDays(i));
            ttData.add(rs.getPeriodStartDate().plusDays(i), ttForDay);
        }
        return ttData;
    }

    private void initGroupSettings() {
        refreshResolutionPercent(16, "Încărcare setări!");
        GroupSettingsDAO gsDAO = new GroupSettingsDAO();
        int groupId = rs.getWorkerGroupId();
        groupSettings = gsDAO.getGroupReportGenerationSettings(groupId);
        if (groupSettings == null) {
            isOk = false;
        }
        Log.logToFile_notification("Group Settings OK");
        refreshResolutionPercent(20, "Setări încărcate!");
    }

    private boolean isOk() {
        return isOk;
    }

    /**
     * Throws SVTException if any load failed. Workers run on a parallel stream, so saveDataToDB,
     * getPeriodStart and getIntervalsBetween are synchronized on this generator.
     */
    public void startCalculate() throws SVTException {
        refreshResolutionPercent(21, "Se pornește calcularea orelor lucrate.");
        if (isOk != true) {
            throw new SVTException("Can't start calculation. Missing data!");
        }

        reportData.getWorkerMap().values().parallelStream().forEach((worker) -> {
            List<Event> events = worker.getEvents();
            PeriodTotalizer periodTotalizer = new PeriodTotalizer( this );
            if (worker.isDeleted() && events.isEmpty()) {    // se omit userii din registru stersi si fara eveneminte
                return;
            }
            // getIntervals removes each event from the list it is given while pairing them.
            List<CalculationInterval> intervals = getIntervals(events);

            // calcEnd carries over from one day to the next, so a timetabled day's window starts
            // where the previous day's window ended.
            DateTime calcStart = null;
            DateTime calcEnd = null;
            TimeTableHolder ttData = getTimeTable(worker.getWorkerId());
            for (int j = 0; j < rs.getPeriodLengthInDays(); j++) {
                DateTime date = rs.getPeriodStartDate().plusDays(j);
                if (_should_calc_for_worker_on_date( worker, date )) {

                    // The j == 0 flag turns on the first-day look-ahead in getPeriodStart.
                    calcStart = getPeriodStart(intervals, rs.getPeriodStartDate().plusDays(j).withTimeAtStartOfDay(), calcEnd, ttData, j == 0);
                    calcEnd = getPeriodEnd(intervals, rs.getPeriodStartDate().plusDays(j), calcStart, ttData);

                    DayHolder dayData = worker.getDay(date);

                    if (date != null) {
                        if (dayData == null) {
                            dayData = new DayHolder(date);
                            worker.addDay(dayData);
                        }
                        // Freepass tickets, holidays and delegations are attached before the
                        // calculator runs, so the day's totals can take them into account.
                        FreepassTicketDOA fpDAO = new FreepassTicketDOA();
                        dayData.setFreepassTickets(fpDAO.getFreepassTickets(worker.getWorkerId(), date));
                        HolidayDAO hDAO = new HolidayDAO();
                        dayData.setHolidays(hDAO.getHolidayOnDay(worker.getWorkerId(), date));
                        DelegatieDAO delDAO = new DelegatieDAO();
                        dayData.setDelegatie(delDAO.getDelegatii(worker.getWorkerId(), date));
                        worker.addDay(dayData);
                    }

                    List<CalculationInterval> dailyIntervals = getIntervalsBetween(intervals, calcStart, calcEnd);
                    DailyWorktimeCalculator calculator = new DailyWorktimeCalculator(this, date, dayData, dailyIntervals, ttData.getTimeTableForDay(date), ttData.isTimeTableDefined(date.toString("yyyy-MM-dd")));
                    dayData = calculator.getTotals();
                    worker.addDay(dayData);
                    // One totalizer per worker accumulates across the days in order, and its
                    // result is stored as the day's rounded values.
                    dayData.setRoundedValues(periodTotalizer.add(dayData));

                    saveDataToDB(worker.getWorkerId(), date, dayData, dailyIntervals);
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                 }
            }
            reportData.updateWorker(worker);
            synchronized (this) {
                // With 2 points per worker, finishing the fifth worker reports 20 + 2 * 5 = 30
                // percent.
                workerCountIndex++;
                refreshResolutionPercent(20 + ( percentByWorker * workerCountIndex ), "Rapoarte generate: " + workerCountIndex + " din " + reportData.getWorkerCount());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        });
    }


    /**
     * Returns false for dates before the hire date or after the fire date; a date in year 1900 or
     * earlier counts as unset, so 1900-01-01 never excludes a day.
     */
    private boolean _should_calc_for_worker_on_date( WorkerHolder worker, DateTime date ) {

        if( worker.getHireDate() != null && worker.getHireDate().year().get() > 1900 )
            if( worker.getHireDate().isAfter( date ))
                return false;

        if( worker.getFireDate() != null && worker.getFireDate().year().get() > 1900 )
            if( worker.getFireDate().isBefore( date ))
                return false;

        return true;
    }


    /**
     * Only the start and end events of intervals that pass isOK are stored alongside the totals.
     */
    private synchronized void saveDataToDB(int workerId, DateTime date, DayHolder dayData, List<CalculationInterval> dailyIntervals) {

        List<Event> events = new ArrayList<>();
        for (CalculationInterval intv : dailyIntervals) {
            if (intv.isOK()) {
                events.add(intv.getIntervalStart());
                events.add(intv.getIntervalEnd());
            }
        }
        CalculatedDataDAO calculatedDataDAO = new CalculatedDataDAO(reportId);
        calculatedDataDAO.insertData( workerId, date, dayData.getTotals(), dayData.getRoundedValues(), events);
    }

    /**
     * For a timetabled day, the window starts at the previous window's end, or else 4 hours before
     * the timetable start, so 08:00 gives 04:00.
     */
    private synchronized DateTime getPeriodStart(List<CalculationInterval> intervals, DateTime onDay, DateTime calcEnd, TimeTableHolder ttData, boolean isFirstDay) {
        if (ttData.isTimeTableForDay(onDay)) {
            if (calcEnd != null) {
                return calcEnd;
            }
            DateTime ttStart = ttData.getTimeTableForDay(onDay).getStartTime();
            return ttStart.minusHours(4);        //TODO variabila in setari sau in timetable
        }

        // A 24-hour limit makes every window run from midnight to midnight.
        if (groupSettings.getMax_worktime() == 24) {
            return onDay;
        }

        // Without a timetable, the start is the first interval start between the previous end and
        // midnight, or else the previous end itself.
        if (calcEnd != null) {
            DateTime event = get_first_event_between_time_and_midnight(intervals, calcEnd);
            if (event != null) {
                return event;
            }
            return calcEnd;
        }

        // On a day with no previous window, the start is the first interval that begins within
        // max_worktime hours after midnight, and midnight if there is none.
        List<CalculationInterval> intvCollection = getIntervalsBetween(intervals, onDay, onDay.plusHours(groupSettings.getMax_worktime()));
        // On the first day, if more events follow the window, the search moves to the rest of the
        // day; with max_worktime 16 it looks from 16:00 to midnight.
        if (isFirstDay && isMoreEventsAdter(intervals, onDay)) {
            intvCollection = getIntervalsBetween(intervals, onDay.plusHours(groupSettings.getMax_worktime()), onDay.plusDays(1));
        }
        if (intvCollection.size() > 0) {
            return intvCollection.get(0).getIntervalStart().getEventDate();
        }
        return onDay;
    }

    /**
     * If the next day has a timetable, the window ends before its start by the larger of
     * overtimeLimitBefore and 4 hours: a 07:00 start with limit 2 gives 03:00, and with limit 6
     * gives 01:00.
     */
    private DateTime getPeriodEnd(List<CalculationInterval> intervals, DateTime onDay, DateTime startIntv, TimeTableHolder ttData) {
        if (ttData.isTimeTableForDay(onDay.plusDays(1))) {
            DateTime ttStart = ttData.getTimeTableForDay(onDay.plusDays(1)).getStartTime();
            return ttStart.minusHours(Math.max(groupSettings.getOvertimeLimitBefore(), 4));
        }
        if (groupSettings.getMax_worktime() == 24) {
            return onDay.plusDays(1).withTimeAtStartOfDay();
        }
        DateTime endTime = startIntv.plusHours(groupSettings.getMax_worktime());
        DateTime event = get_first_event_between_time_and_midnight(intervals,startIntv);
        // When no interval starts between the window start and midnight, the window ends at the
        // next midnight.
        if (event == null) {
            return onDay.plusDays(1).withTimeAtStartOfDay();
        }

        // When the window started before onDay, the end is max_worktime hours after the first
        // interval start found from the window start.
        if (onDay.isAfter(startIntv)) {
            DateTime fstEvent = get_first_event_between_time_and_midnight(intervals, startIntv);
            if (fstEvent == null) {
                fstEvent = get_first_event_between_time_and_midnight(intervals, onDay);
                if (fstEvent == null) {
                    return onDay.plusDays(1).withTimeAtStartOfDay();
                }
                return fstEvent.plusHours(groupSettings.getMax_worktime());
            }
            return fstEvent.plusHours(groupSettings.getMax_worktime());

        } else {
            // Example: start 06:00 with max_worktime 12 gives 18:00 on the same date; if no
            // interval starts between 18:00 and midnight, the window stretches to the next
            // midnight, otherwise it ends at 18:00.
            LocalDate startDate = startIntv.toLocalDate();
            LocalDate endDate = endTime.toLocalDate();
            if (startDate.compareTo(endDate) == 0) {
                DateTime lastEvent = get_first_event_between_time_and_midnight(intervals, endTime);
                if (lastEvent == null) {
                    return onDay.plusDays(1).withTimeAtStartOfDay();
                }
            }
        }
        return endTime;
    }

    /**
     * "First" follows list order, which is the order in which getIntervals built the intervals
     * from the events.
     */
    private DateTime get_first_event_between_time_and_midnight(List<CalculationInterval> gintervals, DateTime time) {
        List<CalculationInterval> intervals = getIntervalsBetween(gintervals, time, time.plusDays(1).withTimeAtStartOfDay());
        if (intervals.size() > 0) {
            return intervals.get(0).getIntervalStart().getEventDate();
        }
        return null;
    }

    /**
     * Returns a new list of the intervals whose isBetween holds for the range, and leaves the
     * input list unchanged.
     */
    private synchronized List<CalculationInterval> getIntervalsBetween(List<CalculationInterval> intervals, DateTime periodStart, DateTime periodEnd) {
        List<CalculationInterval> filteredIntervals = new ArrayList<>();
        for (CalculationInterval intv : intervals) {
            if (intv.isBetween(periodStart, periodEnd)) {
                filteredIntervals.add(intv);
            }
        }
        return filteredIntervals;
    }

    /**
     * Direction 1 is treated as an entry and any other value as an exit. An entry after a finished
     * interval closes that interval, keeping it only if isOK, and opens a new one.
     */
    private List<CalculationInterval> getIntervals(List<Event> events) {
        List<CalculationInterval> intervals = new ArrayList<>();

        CalculationInterval interval = new CalculationInterval(this);
        Iterator<Event> it = events.iterator();

        while (it.hasNext()) {
            Event event = it.next();

            if (event.getDirection() == 1) {
                if (interval.hasEnd()) {
                    if (interval.isOK()) {
                        intervals.add(interval);
                    }
                    interval = new CalculationInterval(this);
                }
                if (!interval.hasStart()) {
                    interval.setIntervalStart(event);
                } else {
                    // In strict mode, a repeated entry replaces the start, so in at 08:00, in at
                    // 08:05 and out at 17:00 give 08:05 to 17:00; otherwise the extra entry is
                    // recorded as a possible start.
                    if (groupSettings.is_raportStrict()) {
                        interval.setIntervalStart(event);
                    } else {
                        interval.addPossibleStart(event);
                    }
                }
            } else // E0
            {
                if (!interval.hasEnd()) {
                    interval.setIntervalEnd(event);
                } else if (!groupSettings.is_raportStrict()) {
                    CalculationInterval temp = interval.copy();
                    interval.setIntervalEnd(event);
                    if (!interval.isOK()) {
                        interval = temp;
                    }

                }
            }
            // Removing through the iterator empties the given list, and it requires a list that
            // supports removal; otherwise UnsupportedOperationException is thrown.
            it.remove();
        }
        // in the end add the last interval
        if (interval.isOK()) {

            intervals.add(interval);
        }
      return intervals;
    }

    /**
     * Called from the worker threads as well; each call creates its own DAO and passes an empty
     * second argument.
     */
    public void refreshResolutionPercent(float value, String statusMessage) {
        ReportSettingsDAO rsDAO = new ReportSettingsDAO(this.reportId);
        rsDAO.refreshComplitionValue(value, "", statusMessage);
    }

    /**
     * True only when midnight plus max_worktime stays on the same day and an interval starts
     * between that time and midnight; with max_worktime 10 it checks 10:00 to 24:00.
     */
    private boolean isMoreEventsAdter(List<CalculationInterval> intervals, DateTime onDay) {
        DateTime endDateTime = onDay.plusHours(groupSettings.getMax_worktime());
        if (onDay.getDayOfYear() == endDateTime.getDayOfYear()) {
            DateTime nextEvent = get_first_event_between_time_and_midnight(intervals, endDateTime);
            return nextEvent != null;
        }
        return false;
    }

    public GroupSettings getGroupSettings() {
        return groupSettings;
    }

    /**
     * Replaces the settings object that later window and pairing decisions read.
     */
    public void setGroupSettings(GroupSettings groupSettings) {
        this.groupSettings = groupSettings;
    }

}
