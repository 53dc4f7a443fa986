/*
 * Stores at most one timetable per calendar day, keyed by the date formatted as yyyy-MM-dd.
 */
package bririria.Models;

import java.util.HashMap;

import org.joda.time.DateTime;

public class TimeTableHolder {
    private HashMap<String, TimeTable> timeTables = null;

    public TimeTableHolder() {
        timeTables = new HashMap<>();
    }

    /**
     * Expects a key already formatted as yyyy-MM-dd; any other form never matches.
     */
    public boolean isTimeTableDefined(String date) {
        return timeTables.get(date) != null;
    }

    /**
     * A second add for the same day replaces the first.
     */
    public void add(DateTime date, TimeTable tt) {
        timeTables.put(date.toString("yyyy-MM-dd"), tt);
    }

    public boolean isTimeTableForDay(DateTime date) {
        return timeTables.get(date.toString("yyyy-MM-dd")) != null;
    }

    public TimeTable getTimeTableForDay(DateTime date) {
        return timeTables.get(date.toString("yyyy-MM-dd"));
    }
}
