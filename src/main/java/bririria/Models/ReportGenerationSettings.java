package bririria.Models;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;

public class ReportGenerationSettings {
    private long periodStart;
    private long periodEnd;
    private int workerGroupId;
    private int workerId;
    private String terminalGroups;

    public ReportGenerationSettings(long periodStart, long periodEnd, int workerGroupId, int workerId, String terminalGroups) {
        // Inputs are in seconds and are stored as milliseconds.
        this.periodStart = periodStart * 1000;
        this.periodEnd = periodEnd * 1000;
        this.workerGroupId = workerGroupId;
        this.workerId = workerId;
        this.terminalGroups = terminalGroups;
    }

    /**
     * Measured between the widened bounds, so the result is the period length plus 3. For example,
     * a period from day 1 00:00 to day 7 00:00 gives 9.
     */
    public int getPeriodLengthInDays() {
        DateTime start = getPeriodStartDate();
        start = start.toDateTime(DateTimeZone.UTC);
        DateTime end = getPeriodEndDate();
        end = end.toDateTime(DateTimeZone.UTC);
        return Days.daysBetween(start, end).getDays();
    }

    public int getWorkerId() {
        return workerId;
    }

    public Boolean isWorkerReport() {
        // An id of 0 or below means a group report.
        return workerId > 0;
    }

    /**
     * Gives back the period start moved back by one day.
     *
     * @return one day before the start of the period
     */
    public DateTime getPeriodStartDate() {
        return new DateTime(periodStart).minusDays(1);
    }

    /**
     * Gives back the period end moved forward by two days.
     *
     * @return two days after the end of the period
     */
    public DateTime getPeriodEndDate() {
        return new DateTime(periodEnd).plusDays(2);
    }

    /**
     * Returns the unwidened start in milliseconds, unlike getPeriodStartDate.
     */
    public long getPeriodStartTimestamp() {
        return periodStart;
    }

    public long getPeriodEndTimestamp() {
        return periodEnd;
    }

    public int getWorkerGroupId() {
        return workerGroupId;
    }

    public String getTerminalGroups() {
        return terminalGroups;
    }
}
