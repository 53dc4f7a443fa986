/*
 * Groups events by worker id and then by day, with every method synchronized on the holder
 * instance.
 */
package bririria.Models;

import java.util.HashMap;

import org.joda.time.DateTime;

public class ReportDataHolder {
    private HashMap<Integer, WorkerHolder> workers = null;

    public ReportDataHolder() {
        workers = new HashMap<>();
    }

    /**
     * When the worker is absent, creates it with deleted flag 0 and null hire and fire dates. A
     * null date only registers the worker; otherwise the event joins that day's holder, which is
     * created if missing.
     */
    public synchronized void addEvent(int workerId, DateTime date, Event ev) {
        WorkerHolder worker = workers.get(workerId);
        if (worker == null)
            worker = new WorkerHolder(workerId, 0, null, null);
        if (date != null) {
            DayHolder day = worker.getDay(date);
            if (day == null) {
                day = new DayHolder(date);
                worker.addDay(day);
            }
            day.addEvent(ev);
            worker.addDay(day);
        }
        addWorker(worker);
    }

    private synchronized void addWorker(WorkerHolder worker) {
        workers.put(worker.getWorkerId(), worker);
    }

    public synchronized int getWorkerCount() {
        return workers.size();
    }

    /**
     * The index follows HashMap iteration order, not worker id, and each call copies all values
     * into a new array.
     */
    public synchronized WorkerHolder getWorker(int i) {
        return (WorkerHolder) workers.values().toArray()[i];
    }

    public synchronized void updateWorker(WorkerHolder worker) {
        addWorker(worker);
    }

    /**
     * Returns the internal map itself, not a copy.
     */
    public synchronized HashMap<Integer, WorkerHolder> getWorkerMap() {
        return workers;
    }
}
