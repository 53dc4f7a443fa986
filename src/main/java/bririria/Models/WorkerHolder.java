/*
 * Keeps one worker's id, deleted flag, hire and fire dates, and a map of day holders from which
 * all events can be drained in sorted order.
 */
package bririria.Models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class WorkerHolder {
    private int workerId;
    private boolean deleted = false;
    private DateTime hireDate;
    private DateTime fireDate;
    private HashMap<String, DayHolder> days = null;

    public WorkerHolder(int workerId, int deletedFlag, DateTime hireDate, DateTime fireDate) {
        this.workerId = workerId;
        // The worker counts as deleted only when the flag is exactly 1.
        this.deleted = deletedFlag == 1;
        this.hireDate = hireDate;
        this.fireDate = fireDate;
        days = new HashMap<>();
    }

    /**
     * Looks up the date as yyyy-MM-dd, while addDay keys by getDateString, so both must produce
     * the same string.
     */
    public DayHolder getDay(DateTime date) {
        return days.get(date.toString("yyyy-MM-dd"));
    }

    public int getWorkerId() {
        return workerId;
    }

    public void addDay(DayHolder newDay) {
        days.put(newDay.getDateString(), newDay);
    }

    /**
     * Removes each day from the map while collecting its events, so a second call returns an empty
     * list and getDay returns null afterwards; sorting uses Event's natural order.
     */
    public List<Event> getEvents() {
        List<Event> events = new ArrayList<>();

        Iterator<Map.Entry<String, DayHolder>> it = days.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, DayHolder> entry = it.next();
            DayHolder oneDay = entry.getValue();
            events.addAll(oneDay.getEvents());
            it.remove();
        }

        Collections.sort(events);

        return events;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public DateTime getHireDate() {
        return hireDate;
    }

    public DateTime getFireDate() {
        return fireDate;
    }
}
