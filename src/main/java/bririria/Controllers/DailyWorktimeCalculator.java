/*
 * Computes one day's attendance totals from the list of in-site intervals, and does all of its
 * work in the constructor. The gaps between consecutive intervals become out intervals, and break
 * minutes are marked on interval end events. Each counted interval is clamped to the timetable's
 * overtime limits and split into day, night, weekend, holiday, before-schedule and after-schedule
 * minutes. Those pieces feed a DailyTotals together with lateness, free passes, holidays and any
 * delegation, and the result is stored back on the DayHolder. Legal-holiday lookups go through a
 * static date cache shared by every instance.
 */
package bririria.Controllers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.Minutes;

import svt.PassPro.helpers.Log;
import svt.PassPro.helpers.NumberHelpers;

import bririria.DataAccessLayer.HolidayDAO;
import bririria.Helpers.SVTException;
import bririria.Helpers.Utils;
import bririria.Models.CalculationInterval;
import bririria.Models.DailyTotals;
import bririria.Models.DayHolder;
import bririria.Models.Delegatie;
import bririria.Models.Event;
import bririria.Models.FreepassTicket;
import bririria.Models.Holiday;
import bririria.Models.TimeTable;
import bririria.Models.WorkTime;
import bririria.Models.WorktimePieces;

public class DailyWorktimeCalculator {
    /**
     * The day being calculated; the weekend checks for required worktime and the date of the
     * synthetic timetable both use it.
     */
    private DateTime calcDay;
    /**
     * In-site intervals as passed in; their list order decides which gaps become out intervals,
     * and index 0 is taken as the first entry of the day.
     */
    private List<CalculationInterval> inIntervals = null;
    /**
     * Gaps between consecutive in intervals, filled once by calculateOutIntervals before any other
     * calculation reads it.
     */
    private List<CalculationInterval> outIntervals = null;
    
    private DayHolder dayInfo = null;
    /**
     * Timetable for the day; it may be null on entry and is then replaced in
     * calculateWorktimePieces by one built from the first entry, which later steps and
     * getTimeTable see.
     */
    private TimeTable tt = null;

    /**
     * Only read by getMinimalWorktime when tt is null, to decide whether normal worktime is
     * required.
     */
    private final Boolean hasTimeTable;
    
    /**
     * Sums of per-interval break modifiers, filled by calculateWorktimePieces and added to the in
     * and out totals as the very last step of startCalculations.
     */
    int in_break = 0;
    int out_break = 0;
    
    /**
     * Static, so the date-to-holiday cache is shared by every calculator; it is created lazily and
     * entries are never removed here.
     */
    private static HashMap<String, Boolean> legalHolidays = null;
    /**
     * Source of the group settings that drive every rule in this class.
     */
    private ReportGenerator rg_ref = null;

    /**
     * The out intervals must exist before startCalculations runs, since break marking, worktime
     * pieces, out time and required worktime all read them.
     */
    public DailyWorktimeCalculator(ReportGenerator ref, DateTime date,DayHolder dayInfo, List<CalculationInterval> intervals, TimeTable tt,Boolean hasTimeTable) {
        this.rg_ref = ref;
        this.calcDay = date;
        this.inIntervals = intervals;
        this.dayInfo = dayInfo;
        this.tt = tt;
        this.hasTimeTable = hasTimeTable;
        
        this.in_break = 0;
        this.out_break = 0;
        
        calculateOutIntervals();
        startCalculations();
    }

    public DayHolder getDayInfo() {
        return dayInfo;
    }

    /**
     * Builds the DailyTotals in a fixed order: worked pieces, out time, lates and free passes,
     * then break, missing hours, official free pass, holiday compensation and finally any
     * delegation override. Later steps read values set by earlier ones, so reordering them changes
     * the results.
     */
    private void startCalculations() {
        DailyTotals totals;
        WorktimePieces dayTotal;
        
        // Stores tt as it is at this point; a timetable created later for a day without one is not
        // passed to dayInfo here.
        dayInfo.setTimeTable(tt);

        //trebuie calculate din timp bucata in incinta cand calculam daca e in_interval
        if (rg_ref.getGroupSettings().is_breaktime_is_indoor() || rg_ref.getGroupSettings().is_outime_as_workhours()) {
            // Break marking has to come before calculateWorktimePieces, which sums the break
            // modifiers into in_break and out_break.
            calculateBreakTime();
        }

        dayTotal = calculateWorktimePieces();
        totals = new DailyTotals(this.rg_ref);
        
        totals.setTotalWorked(dayTotal.getIntervalum_total());
        totals.calculateDailyValuesBySettings(dayTotal);
        
        totals.setTotalOut(calculateOutTime());
        totals.setIntarzieri(calculateLates());
        // Missing hours start out equal to the lateness minutes.
        totals.setOreLipsa(totals.getIntarzieri());
        totals.setOreMotivateServiciu(calculateOfficialFreePass());
        totals.setOreMotivatePersonale(calculatePersonalFreePass());
        totals.setTotalIn(totals.getTotalWorked());
        
        // With out time counted as work, totalWorked already includes the out intervals, so they
        // are subtracted again to get the in-site time.
        if(rg_ref.getGroupSettings().is_outime_as_workhours()){
            totals.setTotalIn(totals.getTotalWorked()-totals.getTotalOut());
        }
        
        // The break deduction runs only when more was worked than the daily break; with a
        // 30-minute break, a 25-minute day keeps all 25 minutes.
        if(totals.getTotalWorked()>rg_ref.getGroupSettings().getDailyBreakInMinutes()){
            totals.calculateBreakTime();
        }

        //daca are timpul total mai mic decat trebuie
        if (rg_ref.getGroupSettings().is_countLates()) {
            long hoursNeeded = getMinimalWorktime(totals.getTotalIn());
            // The second argument counts only in-schedule minutes: for 07:00-17:30 against an
            // 08:00-16:00 timetable, 630 total minus 90 after and 60 before gives 480.
            totals.calculateMissingHours(hoursNeeded, dayTotal.getIntervalum_total() - dayTotal.getAfterInterval_total()-dayTotal.getBeforeInterval_total());
        }

        // Replaces the raw countable free-pass sum set earlier with the value DailyTotals derives,
        // and then counts that value as worked time.
        long motivateServiciu = totals.calculateOreMotivateServiciu();
        totals.setOreMotivateServiciu(motivateServiciu);

        totals.inc_TotalWorked(motivateServiciu);

        // Holiday durations cover missing hours, and whatever DailyTotals reports as compensated
        // is added to normal hours.
        long compansated = totals.compansateMissingHours(calculateHolidayDuration());
        totals.inc_OreNormale(compansated);

        Delegatie delegatii = dayInfo.getDelegatie();
        // A delegation with worked time overrides everything computed so far: worked becomes its
        // worked plus overtime hours, split into normal and first-tier overtime.
        if (delegatii != null && delegatii.hasWorkedTime()) {
            totals.clearValues();

            totals.setTotalWorked(delegatii.getWorked_hours() + delegatii.getOvertime_hours());
            totals.setOreNormale(delegatii.getWorked_hours());
            totals.setOreSuplimentare1(delegatii.getOvertime_hours());
        }
        
        // Runs after the delegation override, so break modifiers are still added to the out and in
        // totals on delegation days.
        totals.setTotalOut(totals.getTotalOut()+out_break);
        totals.setTotalIn(totals.getTotalIn()+in_break);
        
        dayInfo.setTotals(totals);
    }

    /**
     * Returns the required worktime. With a real timetable this is its duration. With a virtual
     * one, out time falling inside the normal-worktime window after the first entry is subtracted,
     * and nothing is required on a weekend. Without a timetable, the normal worktime applies only
     * on weekdays and only if something was worked.
     */
    private long getMinimalWorktime(long worked) {
        long hoursNeeded = 0;
        if (tt != null) {
            hoursNeeded = tt.getDuration();
            if (tt.isVirtual()) {
                if (isWeekend(this.calcDay)) {
                    hoursNeeded = 0;
                } else if (!inIntervals.isEmpty()) {
                    if(!outIntervals.isEmpty()){
                        // Out time inside the window from the first entry to that entry plus
                        // normal worktime is not required; entry at 480 with normal worktime 480
                        // and a 30-minute gap inside 480..960 lowers the requirement by 30.
                        int start=(int)inIntervals.get(0).getIntervalStart().getEventTime();
                        
                        hoursNeeded -= this.getTotalBetweenFormIntervals(start,start+this.rg_ref.getGroupSettings().getNormalWorktime(),outIntervals);
                    }
                }
            }else if(!rg_ref.getGroupSettings().is_breaktime_is_indoor() && rg_ref.getGroupSettings().is_outime_as_workhours()){
                //ce sa.i fac in asta? sa caut dupa hr exterioare?
                
            }
        }else if(!hasTimeTable && worked>0){
            // Weekends require no worktime without a timetable.
            if ((rg_ref.getGroupSettings().is_countLates() && !isWeekend(this.calcDay))) {
                hoursNeeded = rg_ref.getGroupSettings().getNormalWorktime();
            }
        }
        
        return hoursNeeded;
    }

    /**
     * Sums the durations of all holidays attached to the day; the result is 0 when there are none.
     */
    private long calculateHolidayDuration() {
        long retVal = 0;
        if (dayInfo.hasHolidays()) {
            List<Holiday> holidays = dayInfo.getHolidays();

            for (Holiday h : holidays) {
                retVal += h.getDuration();
            }
        }
        return retVal;
    }

    /**
     * Personal free passes are the non-countable tickets, and calculateOfficialFreePass sums the
     * countable ones, so each ticket lands in exactly one of the two totals.
     */
    private long calculatePersonalFreePass() {
        long retVal = 0;

        if (dayInfo.hasFreepassTickets()) {
            List<FreepassTicket> fps = dayInfo.getFreepassTickets();
            for (FreepassTicket fp : fps) {
                if (!fp.isCountable()) {
                    retVal += fp.getDuration();
                }
            }
        }

        return retVal;
    }

    private long calculateOfficialFreePass() {
        long retVal = 0;

        if (dayInfo.hasFreepassTickets()) {
            List<FreepassTicket> fps = dayInfo.getFreepassTickets();
            for (FreepassTicket fp : fps) {
                if (fp.isCountable()) {
                    retVal += fp.getDuration();
                }
            }
        }

        return retVal;
    }

    /**
     * Sums the gap lengths; a gap whose length throws is logged and adds nothing.
     */
    private long calculateOutTime() {
        long retVal = 0;

        for (CalculationInterval intv : outIntervals) {
            try {
                retVal += intv.getIntervalLength();
            } catch (SVTException ex) {
                Log.logToConsole("DailyWorktimeCalculator:calculateOutTime Error:" + ex.getMessage());
            }
        }

        return retVal;
    }

    /**
     * Lateness is measured only against a non-virtual timetable. minutesBetween(entry, start) is
     * positive for an early arrival, which is clamped to 0, and negative for a late one: entry
     * 08:12 for an 08:00 start gives -12, returned as 12.
     */
    private long calculateLates() {
        long retVal = 0;

        if (tt != null && !tt.isVirtual()) {
            if (inIntervals.size() > 0) {
                CalculationInterval firstin = inIntervals.get(0);
                if (firstin != null) {
                    DateTime start = firstin.getIntervalStart().getEventDate();
                    DateTime end = tt.getStartTime();

                    retVal = Minutes.minutesBetween(start, end).getMinutes();
                }
            }
        }

        if (retVal > 0) {
            retVal = 0;
        }

        return Math.abs(retVal);
    }

    /**
     * Chooses which intervals count as work, derives the break sums, makes sure a timetable
     * exists, then splits each interval into pieces and adds them up.
     */
    private WorktimePieces calculateWorktimePieces() {
        List<CalculationInterval> calc = new ArrayList<>();
        WorktimePieces dayTotal = new WorktimePieces();
        long totalOut=0;
        
        calc.addAll(inIntervals);

        if (rg_ref.getGroupSettings().is_outime_as_workhours()) {
            calc.addAll(outIntervals);
        
        } else if(!inIntervals.isEmpty() && !outIntervals.isEmpty()) {
            int start_time=(int)this.inIntervals.get(0).getIntervalStart().getEventTime();
            int end_time=start_time+this.rg_ref.getGroupSettings().getNormalWorktime();
            
            totalOut=this.getTotalBetweenFormIntervals(start_time, end_time, outIntervals);
        }

        // With nothing to count, the result stays all zero; a real timetable at least as long as
        // the daily break still gets the full daily break as its modifier.
        if (calc.size() == 0) {
            if(tt!=null && !this.tt.isVirtual() && this.tt.getDuration()>=this.rg_ref.getGroupSettings().getDailyBreakInMinutes()){
                this.tt.setBreakTimeModifier(this.rg_ref.getGroupSettings().getDailyBreakInMinutes());
            }
            
            return dayTotal;
        }
        
        // summarizingInt gives a sum of 0 for an empty list, so in_break or out_break is 0 when
        // there are no such intervals.
        this.in_break =(int)inIntervals.stream().collect(Collectors.summarizingInt(CalculationInterval::getBreakTimeModifier)).getSum();
        this.out_break = (int)outIntervals.stream().collect(Collectors.summarizingInt(CalculationInterval::getBreakTimeModifier)).getSum();
        
        if(tt==null){
            // The synthetic timetable runs from the first entry to that entry plus normal worktime
            // plus the out minutes found above; entry 480, normal 480 and out 30 give 480..990.
            int ttNormalizer=(int)totalOut;
            
            tt=new TimeTable(calcDay, (int)calc.get(0).getIntervalStart().getEventTime(), (int)calc.get(0).getIntervalStart().getEventTime()+this.rg_ref.getGroupSettings().getNormalWorktime()+ttNormalizer, true);
        }else{
            // The combined break modifier is applied only if it fits within the timetable's
            // duration.
            if(tt.getDuration()>=this.in_break+this.out_break){
                tt.setBreakTimeModifier(this.in_break+this.out_break);
            }
        }
        
        // Each interval's zone offset is applied in place before its dates are read;
        // calculateWorktimePieces is called only from startCalculations, once per calculator.
        for (CalculationInterval intv : calc) {
            //aici dpdv al zonei
            intv.applyZoneOffset();

            dayTotal.add(getIntervalPieces(intv.getIntervalStart().getEventDate(), intv.getIntervalEnd().getEventDate()));
        }

        return dayTotal;
    }

    /**
     * Each gap runs from one interval's end to the next one's start, so n intervals give at most
     * n-1 gaps, and gaps that fail isOK are dropped; 08:00-12:00 and 12:30-17:00 give 12:00-12:30.
     */
    private void calculateOutIntervals() {
        outIntervals = new ArrayList<>();

        for (int i = 1; i < inIntervals.size(); i++) {
            CalculationInterval newIntv = new CalculationInterval(rg_ref, inIntervals.get(i - 1).getIntervalEnd(), inIntervals.get(i).getIntervalStart());
            if (newIntv.isOK()) {
                outIntervals.add(newIntv);
            }
        }
    }

    /**
     * Caps how early counted work may start: with a timetable start of 08:00 and a 2-hour
     * before-limit, an 05:30 entry becomes 06:00. Without a timetable the start is unchanged.
     */
    private DateTime calculateLimitedStartEvent(DateTime intvStart) {
        if (tt != null) {
            if (intvStart.compareTo(tt.getStartTime()) < 0) {
                int limit = rg_ref.getGroupSettings().getOvertimeLimitBefore();

                if (intvStart.compareTo(tt.getStartTime().minusHours(limit)) < 0) {
                    intvStart = tt.getStartTime().minusHours(limit);
                }
            }
        }

        return intvStart;
    }

    /**
     * Mirror rule for the end: an exit later than the timetable end plus the after-limit hours is
     * pulled back to that point.
     */
    private DateTime calculateLimitedEndEvent(DateTime intvEnd) {
        if (tt != null) {
            if (intvEnd.compareTo(tt.getEndTime()) > 0) {
                int limit = rg_ref.getGroupSettings().getOvertimeLimitAfter();

                if (intvEnd.compareTo(tt.getEndTime().plusHours(limit)) > 0) {
                    intvEnd = tt.getEndTime().plusHours(limit);
                }
            }
        }

        return intvEnd;
    }

    /**
     * Both ends are clamped first, so an interval lying wholly outside the limits ends with its
     * start not before its end and yields all-zero pieces.
     */
    private WorktimePieces getIntervalPieces(DateTime intvStart, DateTime intvEnd) {
        WorktimePieces WT = new WorktimePieces();
        WorkTime weekendHours;
        WorkTime holidayHours;

        intvStart = calculateLimitedStartEvent(intvStart);
        intvEnd = calculateLimitedEndEvent(intvEnd);

        if (intvStart.isBefore(intvEnd)) {
            weekendHours = calculateWeekendHours(intvStart, intvEnd);
            holidayHours = calculateHolidayHours(intvStart, intvEnd);

            WT.setIntervalum_total(Minutes.minutesBetween(intvStart, intvEnd).getMinutes());
            WT.setIntervalum_night_total(calculateNightHours(intvStart, intvEnd));
            // Day minutes are the total minus the night minutes, so the two always add up to the
            // total.
            WT.setIntervalum_day_total(WT.getIntervalum_total() - WT.getIntervalum_night_total());

            WT.setIntervalum_night_weekend(weekendHours.totalNightWorked);
            WT.setIntervalum_day_weekend(weekendHours.totalDayWorked);

            WT.setIntervalum_day_holiday(holidayHours.totalDayWorked);
            WT.setIntervalum_night_holiday(holidayHours.totalNightWorked);

            if (tt != null) {
                // The before-schedule part runs from the start to the earlier of the end and the
                // timetable start; for 07:00-17:30 against 08:00-16:00 that is 60 minutes.
                if (intvStart.isBefore(tt.getStartTime())) {
                    DateTime calcEnd = intvEnd.isAfter(tt.getStartTime()) ? tt.getStartTime() : intvEnd;

                    WT.setBeforeInterval_total(Minutes.minutesBetween(intvStart, calcEnd).getMinutes());
                    WT.setBeforeInterval_night_total(calculateNightHours(intvStart, calcEnd));
                    WT.setBeforeInterval_day_total(WT.getBeforeInterval_total() - WT.getBeforeInterval_night_total());

                    weekendHours = calculateWeekendHours(intvStart, calcEnd);
                    holidayHours = calculateHolidayHours(intvStart, calcEnd);

                    WT.setBeforeInterval_night_weekend(weekendHours.totalNightWorked);
                    WT.setBeforeInterval_day_weekend(weekendHours.totalDayWorked);

                    WT.setBeforeInterval_night_holiday(holidayHours.totalNightWorked);
                    WT.setBeforeInterval_day_holiday(holidayHours.totalDayWorked);
                }

                // The after-schedule part runs from the later of the start and the timetable end
                // to the end; the same example gives 16:00-17:30, 90 minutes.
                if (intvEnd.compareTo(tt.getEndTime()) >= 0) {
                    DateTime calcStart = intvStart.compareTo(tt.getEndTime()) <= 0 ? tt.getEndTime() : intvStart;

                    WT.setAfterInterval_total(Minutes.minutesBetween(calcStart, intvEnd).getMinutes());
                    WT.setAfterInterval_night_total(calculateNightHours(calcStart, intvEnd));
                    WT.setAfterInterval_day_total(WT.getAfterInterval_total() - WT.getAfterInterval_night_total());

                    weekendHours = calculateWeekendHours(calcStart, intvEnd);
                    holidayHours = calculateHolidayHours(calcStart, intvEnd);

                    WT.setAfterInterval_night_weekend(weekendHours.totalNightWorked);
                    WT.setAfterInterval_day_weekend(weekendHours.totalDayWorked);

                    WT.setAfterInterval_night_holiday(holidayHours.totalNightWorked);
                    WT.setAfterInterval_day_holiday(holidayHours.totalDayWorked);
                }
            }
        }

        return WT;
    }

    /**
     * Joda's ISO day of week numbers Saturday as 6 and Sunday as 7.
     */
    private boolean isWeekend(DateTime date) {
        return date.getDayOfWeek() == 6 || date.getDayOfWeek() == 7;
    }

    /**
     * Looks the date up by its yyyy-MM-dd key; only a miss queries HolidayDAO, and both true and
     * false answers are cached.
     */
    private boolean isHoliday(DateTime date) {
        String dateStr = new SimpleDateFormat("yyyy-MM-dd").format((date.toDate()));

        if (this.legalHolidays == null) {
            this.legalHolidays = new HashMap<>();
        }
        
        if (this.legalHolidays.containsKey(dateStr)) {
            return this.legalHolidays.get(dateStr);
        }

        HolidayDAO holidayDAO = new HolidayDAO();
        boolean val = holidayDAO.isLegalHolidayOnDate(date);

        this.legalHolidays.put(dateStr, val);
        return val;
    }

    /**
     * Counts holiday minutes in two windows. The first runs from the start to the next midnight,
     * or to the end, when the start's day is a holiday. The second runs from the end's midnight,
     * or from the start, to the end when the end's day is a holiday. The second window's minutes
     * are added only when the dates differ, so a single-day interval is not counted twice.
     */
    private WorkTime calculateHolidayHours(DateTime intvStart, DateTime intvEnd) {
        DateTime newStart;
        DateTime newEnd;
        WorkTime wt = new WorkTime();

        if (isHoliday(intvStart)) {
            newEnd = intvStart.minuteOfDay().setCopy(0).plusDays(1);

            if (newEnd.isAfter(intvEnd)) {
                newEnd = intvEnd;
            }

            wt.totalNightWorked = calculateNightHours(intvStart, newEnd);
            wt.beforeNight = calculateBeforeNightHours(intvStart, newEnd);
        }

        if (isHoliday(intvEnd)) {
            newStart = intvEnd.minuteOfDay().setCopy(0);
            if (newStart.isBefore(intvStart)) {
                newStart = intvStart;
            }

            wt.totalNightWorked += isSameDate(intvStart, intvEnd) ? 0 : calculateNightHours(newStart, intvEnd);
            wt.afterNight = calculateAfterNightHours(newStart, intvEnd);
        }

        // A holiday worked 09:00-17:00 on one date counts its 480 day minutes once, from the first
        // window only.
        wt.totalDayWorked = wt.beforeNight;
        if (!isSameDate(intvStart, intvEnd)) { //apply to the totalDayWorked
            wt.totalDayWorked += wt.afterNight;
        }

        wt.totalWorked = wt.totalDayWorked + wt.totalNightWorked;

        return wt;
    }

    /**
     * Compares the year and day of year in the default time zone.
     */
    private Boolean isSameDate(DateTime intvStart, DateTime intvEnd) {
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(intvStart.toDate());
        cal2.setTime(intvEnd.toDate());

        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
                && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Uses the same two-window split as calculateHolidayHours, but skips a day that is also a
     * legal holiday, so its minutes count only as holiday.
     */
    private WorkTime calculateWeekendHours(DateTime intvStart, DateTime intvEnd) {
        DateTime newStart;
        DateTime newEnd;
        WorkTime wt = new WorkTime();

        if (isWeekend(intvStart) && !isHoliday(intvStart)) {
            newEnd = intvStart.minuteOfDay().setCopy(0).plusDays(1);

            if (newEnd.isAfter(intvEnd)) {
                newEnd = intvEnd;
            }

            wt.totalNightWorked = calculateNightHours(intvStart, newEnd);
            wt.beforeNight = calculateBeforeNightHours(intvStart, newEnd);
        }

        if (isWeekend(intvEnd) && !isHoliday(intvEnd)) {
            newStart = intvEnd.minuteOfDay().setCopy(0);
            if (newStart.isBefore(intvStart)) {
                newStart = intvStart;
            }

            wt.totalNightWorked += isSameDate(intvStart, intvEnd) ? 0 : calculateNightHours(newStart, intvEnd);
            wt.afterNight = calculateAfterNightHours(newStart, intvEnd);
        }

        wt.totalDayWorked = wt.beforeNight;
        if (!isSameDate(intvStart, intvEnd)) { //apply to the totalDayWorked
            wt.totalDayWorked += wt.afterNight;
        }

        wt.totalWorked = wt.totalDayWorked + wt.totalNightWorked;

        return wt;
    }

    /**
     * Counts day minutes on the start's day: counting begins no earlier than that day's night end
     * and stops at its night start. With a 22:00-06:00 night, 05:00-23:00 gives 06:00-22:00, 960
     * minutes, and 05:00-18:00 gives 720.
     */
    private long calculateBeforeNightHours(DateTime intvStart, DateTime intvEnd) {
        DateTime nightStart = intvStart.minuteOfDay().setCopy(rg_ref.getGroupSettings().getNighthourStart());
        long retVal = 0;
        DateTime newStart = intvStart;
        DateTime nightEndOneDayBefore = intvStart.minuteOfDay().setCopy(rg_ref.getGroupSettings().getNighthourEnd());

        if (intvStart.isBefore(nightEndOneDayBefore)) {
            newStart = nightEndOneDayBefore;
        }

        if (newStart.isBefore(nightStart) && intvEnd.isAfter(nightStart)) {
            retVal += Minutes.minutesBetween(newStart, nightStart).getMinutes();
        } else if ((newStart.isBefore(nightStart) || !nightStart.isAfter(nightEndOneDayBefore)) && intvEnd.isAfter(newStart)) {
            retVal += Minutes.minutesBetween(newStart, intvEnd).getMinutes();
        }

        return retVal;
    }

    /**
     * Counts day minutes on the end's day, from the later of the start and that day's night end up
     * to the earlier of the end and that day's night start. With a 22:00-06:00 night, 00:00-23:00
     * gives 06:00-22:00, 960 minutes.
     */
    private long calculateAfterNightHours(DateTime intvStart, DateTime intvEnd) {
        DateTime nightEnd = intvEnd.minuteOfDay().setCopy(rg_ref.getGroupSettings().getNighthourEnd());
        long retVal = 0;
        DateTime newEnd = intvEnd;
        DateTime nightStartOneDayAfter = intvEnd.minuteOfDay().setCopy(rg_ref.getGroupSettings().getNighthourStart());

        if (newEnd.isAfter(nightStartOneDayAfter)) {
            newEnd = nightStartOneDayAfter;
        }

        if (intvStart.isAfter(nightEnd)) {
            retVal += Minutes.minutesBetween(intvStart, newEnd).getMinutes();
        } else if (intvStart.isBefore(nightEnd) && newEnd.isAfter(nightEnd)) {
            retVal += Minutes.minutesBetween(nightEnd, newEnd).getMinutes();
        } else {
            retVal = 0;
        }

        return retVal;
    }

    /**
     * Picks the night window that can overlap the interval, then adds the overlap in one of four
     * shapes: inside the night, overlapping its end, overlapping its start, or containing it.
     */
    private long calculateNightHours(DateTime intvStart, DateTime intvEnd) {
        DateTime nightStart = null;
        DateTime nightEnd = null;
        long nightHours = 0;

        if (intvEnd.getMinuteOfDay() >= intvStart.getMinuteOfDay() && intvEnd.getDayOfMonth() == intvStart.getDayOfMonth()) {
            //ziua e corecta
            nightStart = intvStart.minuteOfDay().setCopy(rg_ref.getGroupSettings().getNighthourStart());

            // If the night starts after the interval ends, the previous evening's night is used:
            // with a 22:00-06:00 night, 04:00-10:00 gets the window yesterday 22:00 to 06:00 and
            // counts 120.
            if (nightStart.getMinuteOfDay() > intvEnd.getMinuteOfDay()) {
                //intervalul se termina inainte de inceputul noptii: noaptea incepe din ziua precedenta
                nightStart = intvStart.minuteOfDay().setCopy(rg_ref.getGroupSettings().getNighthourStart()).minusDays(1);
                nightEnd = intvEnd.minuteOfDay().setCopy(rg_ref.getGroupSettings().getNighthourEnd());
            } else {
                // When the night wraps past midnight, the same-day window is cut at the next
                // midnight, and the morning part before the night end is added on its own.
                if (rg_ref.getGroupSettings().getNighthourEnd() > rg_ref.getGroupSettings().getNighthourStart()) {
                    //nighthour end e mai mare decat night hour start
                    nightEnd = intvStart.minuteOfDay().setCopy(rg_ref.getGroupSettings().getNighthourEnd());
                } else {
                    //nighthour end e mai mic decat night startu
                    nightEnd = intvStart.minuteOfDay().setCopy(0).plusDays(1);
                    // With a 22:00-06:00 night, 05:00-23:00 adds 05:00-06:00 here and 22:00-23:00
                    // below, 120 minutes in all.
                    if (intvStart.getMinuteOfDay() < rg_ref.getGroupSettings().getNighthourEnd()) {
                        nightHours += Minutes.minutesBetween(intvStart, intvStart.minuteOfDay().setCopy(rg_ref.getGroupSettings().getNighthourEnd())).getMinutes();
                    }
                }
            }
        } else if (rg_ref.getGroupSettings().getNighthourEnd() > rg_ref.getGroupSettings().getNighthourStart()) {
            //nighthour end e mai mare decat night hour start
            if (rg_ref.getGroupSettings().getNighthourStart() > 720) {
                nightStart = intvStart.minuteOfDay().setCopy(rg_ref.getGroupSettings().getNighthourStart());
                nightEnd = intvStart.minuteOfDay().setCopy(rg_ref.getGroupSettings().getNighthourEnd());
            } else {
                nightStart = intvEnd.minuteOfDay().setCopy(rg_ref.getGroupSettings().getNighthourStart());
                nightEnd = intvEnd.minuteOfDay().setCopy(rg_ref.getGroupSettings().getNighthourEnd());
            }
        } else {
            //nighthour end e mai mic decat night hour start
            nightStart = intvStart.minuteOfDay().setCopy(rg_ref.getGroupSettings().getNighthourStart());
            nightEnd = intvEnd.minuteOfDay().setCopy(rg_ref.getGroupSettings().getNighthourEnd());
        }

        // Proceeds only if the window and the interval overlap at all; otherwise nightHours keeps
        // only a morning part added above.
        if (
                ((intvEnd.compareTo(intvStart) >= 0 && nightStart.compareTo(intvStart) <= 0 && intvStart.compareTo(nightEnd) <= 0)
                || (nightStart.compareTo(intvEnd) <= 0 && intvEnd.compareTo(nightEnd) <= 0)
                || (intvStart.compareTo(nightStart) <= 0 && nightStart.compareTo(intvEnd) <= 0))) {

            if (intvStart.compareTo(nightStart) >= 0 && intvEnd.compareTo(nightEnd) <= 0) {
                nightHours += Minutes.minutesBetween(intvStart, intvEnd).getMinutes();
            } else if (nightStart.compareTo(intvStart) <= 0 && intvStart.compareTo(nightEnd) <= 0 && intvEnd.compareTo(nightEnd) >= 0) {
                nightHours += Minutes.minutesBetween(intvStart, nightEnd).getMinutes();
            } else if (intvStart.compareTo(nightStart) <= 0 && nightStart.compareTo(intvEnd) <= 0 && intvEnd.compareTo(nightEnd) <= 0) {
                nightHours += Minutes.minutesBetween(nightStart, intvEnd).getMinutes();
            } else if (intvStart.compareTo(nightStart) <= 0 && intvEnd.compareTo(nightEnd) >= 0) {
                nightHours += Minutes.minutesBetween(nightStart, nightEnd).getMinutes();
            }
        }

        nightHours = NumberHelpers.normalize_value_on_min(nightHours);
        return nightHours;
    }

    /**
     * Returns the same DayHolder as getDayInfo, which holds the totals set in startCalculations.
     */
    public DayHolder getTotals() {
        return dayInfo;
    }

    private void printIntervals() {
        Log.logToConsole("-----" + calcDay.toString("yyyy-MM-dd") + "-----");

        for (CalculationInterval intv : inIntervals) {
            Log.logToConsole(intv.toString());
        }
    }

    private void printDayTotal(long intervalum_total) {
        Log.logToConsole("-----" + calcDay.toString("yyyy-MM-dd") + "-----");
        Log.logToConsole("Total worked: " + Utils.minutesToString(intervalum_total));
    }

    /**
     * Returns null when there are no in intervals or the list is null.
     */
    private Event getFirstEnter() {
        try {
            return inIntervals.get(0).getIntervalStart();
        } catch (IndexOutOfBoundsException | NullPointerException e) {
            return null;
        }
    }

    private Event getLastExit() {
        try {
            return inIntervals.get(inIntervals.size() - 1).getIntervalEnd();
        } catch (IndexOutOfBoundsException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Spreads the daily break backward from the last interval in sorted order, marking each
     * interval's end event. Whole intervals shorter than what remains are marked in full, then the
     * remainder goes on the first longer one. With a 30-minute break and last intervals of 15 and
     * 20 minutes, the 15 gets 15 and the 20 gets the remaining 15.
     */
    private void calculateBreakTime() {
        // An index, null or SVTException stops the marking silently, and intervals marked before
        // it keep their modifiers.
        try {
            int breakTime = rg_ref.getGroupSettings().getDailyBreakInMinutes();
            List<CalculationInterval> calc = new ArrayList<>();

            calc.addAll(inIntervals);

            if (rg_ref.getGroupSettings().is_outime_as_workhours()) {
                calc.addAll(outIntervals);
            }
            Collections.sort(calc);
            for (int i = calc.size() - 1; i >= 0; i--) {
                CalculationInterval calcInterval = calc.get(i);
                if (calcInterval.getIntervalLength() > breakTime) {
                    calcInterval.getIntervalEnd().set_breakTimeModifier(breakTime);
                    return;
                }

                breakTime -= calcInterval.getIntervalLength();
                calcInterval.getIntervalEnd().set_breakTimeModifier((int) calcInterval.getIntervalLength());
            }
        } catch (IndexOutOfBoundsException | NullPointerException | SVTException e) {
        }
    }
    
    
    /**
     * Sums the lengths, read through the non-throwing getter, of the intervals that isBetween
     * accepts for the given minute window; an empty list gives 0.
     */
    private long getTotalBetweenFormIntervals(int startMinutes,int endMinutes, List<CalculationInterval> intervals){
        return intervals.stream()
                .filter(intv -> intv.isBetween(startMinutes,endMinutes))
                .mapToLong(intv -> intv.getIntervalLengthWithoutException()).sum();
    }
    
    /**
     * After construction this may be the synthetic timetable built for a day that had none.
     */
    public TimeTable getTimeTable(){
        return this.tt;
    }
}
