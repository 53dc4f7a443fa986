package bririria.Models;

import com.google.gson.Gson;

import org.joda.time.DateTime;
import org.joda.time.IllegalFieldValueException;

import svt.PassPro.helpers.Log;

public class TimeTable {
    private int startTime;
    private int endTime;
    private final DateTime date;
    private final boolean virtual;
    private int breakTimeModifier = 0;
    private int dayCount = 0;

    /**
     * Constructor for defined timetables.
     *
     * @param date      Beginning of the day for this timetable
     * @param startTime startTime of the timetable in minutes, eg. 8:30 => 510
     * @param n_endTime endTime of the timetable in minutes, eg. 8:30 => 510
     */
    public TimeTable(DateTime date, int startTime, int n_endTime) {
        this.date = date;
        this.startTime = startTime;

        // An end past midnight is split into whole days and a minute of day. For example, 1560
        // gives dayCount 1 and endTime 120.
        this.dayCount = Math.floorDiv(n_endTime, 1440);
        this.endTime = n_endTime % 1440;

        this.virtual = false;
    }

    /**
     * Constructor for defined or assumed timetables.
     *
     * @param date      Beginning of the day for this timetable
     * @param startTime startTime of the timetable in minutes, eg. 8:30 => 510
     * @param n_endTime endTime of the timetable in minutes, eg. 8:30 => 510
     * @param isVirtual boolean to tell if timetable is defined or just simulated (eg. program created)
     */
    public TimeTable(DateTime date, int startTime, int n_endTime, boolean isVirtual) {
        this.date = date;
        this.startTime = startTime;
        this.dayCount = Math.floorDiv(n_endTime, 1440);
        this.endTime = n_endTime % 1440;
        this.virtual = isVirtual;
    }

    /**
     * Tells whether the timetable ends on the next day (its end is not after its start).
     */
    public boolean isNightShift() {
        // An end equal to the start also counts as a night shift, so such a timetable lasts a full
        // 1440 minutes.
        return modifiedEndTime() <= startTime;
    }

    /**
     * Calculates how long the given timetable lasts in minutes.
     *
     * @return the duration of the given timetable in minutes
     */
    public int getDuration() {
        if (isNightShift()) {
            // For example, start 1320 and end 360 give 1440 - 1320 + 360 = 480.
            return 1440 - startTime + modifiedEndTime();
        } else {
            return modifiedEndTime() - startTime;
        }
    }

    /**
     * Returns the startDate of the timetable.
     * If the start falls into a time gap, it is moved forward by 60 minutes.
     *
     * @return timeTable startDate
     */
    public DateTime getStartTime() {
        // This first call only probes for an exception, which happens when the minute does not
        // exist on that date in its zone. The +60 is written back to startTime, so every later
        // call uses the shifted start.
        try{
            date.minuteOfDay().setCopy(startTime);
        }
        catch (IllegalFieldValueException ex){
            Log.logToFile_notification("`Time gap` ido atallitas miatt. Eredeti kezdeti idopont(TimeTable.startTime): "+startTime+"; hozzadtunk 60 percet!");
            startTime+=60;
        }
        return date.minuteOfDay().setCopy(startTime);
    }
    /**
     * Returns the endDate of the timetable.
     * Be aware, for night shifts the enddate goes to the next day.
     * To avoid any confusion, you should double check if the nightshift boolean is true
     * before using the endDate
     *
     * @return timeTable endDate
     */
    public DateTime getEndTime() {
        try{
            // This result is thrown away; only the exception matters. The real value is built
            // again below after any adjustment.
            DateTime dt = (isNightShift() ? date.plusDays(1) : date).minuteOfDay().setCopy(this.modifiedEndTime());
        }
        catch (IllegalFieldValueException ex){
            // Only the time-gap case shifts endTime by 60. A value of 1440 or more is only logged.
            if(this.modifiedEndTime()>=1440){
                Log.logToFile_notification("EndTime to much: "+this.modifiedEndTime()+"; Should be between 0-1439! Info: "+new Gson().toJson(this));
            }
            else{
                Log.logToFile_notification("`Time gap` ido atallitas miatt. Eredeti veg idopont(TimeTable.this.modifiedEndTime()): "+this.modifiedEndTime()+"; hozzadtunk 60 percet!");
                endTime+=60;
            }
        }
        return (isNightShift() ? date.plusDays(1) : date).minuteOfDay().setCopy(this.modifiedEndTime());
    }

    public boolean isVirtual() {
        return virtual;
    }

    /**
     * Subtracts the break from the end and wraps past midnight. For example, end 30 with a
     * modifier of 45 gives 1425.
     */
    private int modifiedEndTime() {
        if (endTime < breakTimeModifier)
            return (1440 + endTime) - breakTimeModifier;
        return endTime - breakTimeModifier;
    }

    /**
     * The modifier changes isNightShift, getDuration and getEndTime.
     */
    public void setBreakTimeModifier(int minutes) {
        breakTimeModifier = minutes;
    }
}
