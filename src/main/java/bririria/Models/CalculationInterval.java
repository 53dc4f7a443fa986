package bririria.Models;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import svt.PassPro.helpers.Log;

import bririria.Controllers.ReportGenerator;
import bririria.Helpers.SVTException;

/**
 * A working interval between a start and an end Event; either may be null until set. rg_ref
 * supplies the group settings used by isOK and applyZoneOffset.
 */
public class CalculationInterval implements Cloneable,Comparable<CalculationInterval> {

    private Event intervalStart = null;
    private Event intervalEnd = null;
    private boolean offset_applied = false;
    private List<Event> possibleStarts = new ArrayList();

    private ReportGenerator rg_ref = null;

    public CalculationInterval(ReportGenerator ref) {
        this.rg_ref = ref;
    }

    public CalculationInterval(ReportGenerator ref, Event intervalStart) {
        this.rg_ref = ref;
        this.intervalStart = intervalStart;
    }

    public CalculationInterval(ReportGenerator ref, Event intervalStart, Event intervalEnd) {
        this.rg_ref = ref;
        this.intervalStart = intervalStart;
        this.intervalEnd = intervalEnd;
    }

    public void setIntervalStart(Event intervalStart) {
        this.intervalStart = intervalStart;
    }

    public void setIntervalEnd(Event intervalEnd) {
        this.intervalEnd = intervalEnd;
    }

    public Event getIntervalStart() {
        return intervalStart;
    }

    public Event getIntervalEnd() {
        return intervalEnd;
    }

    public void addPossibleStart(Event ev) {
        this.possibleStarts.add(ev);
    }

    private void checkStart() throws SVTException {
        if (intervalStart == null) {
            throw new SVTException("Interval start not set!");
        }
    }

    private void checkEnd() throws SVTException {
        if (intervalEnd == null) {
            throw new SVTException("Interval end not set!");
        }
    }

    public int getStartEventDirection() throws SVTException {
        checkStart();
        return this.intervalStart.getDirection();
    }

    public int getEndEventDirection() throws SVTException {
        checkEnd();
        return this.intervalEnd.getDirection();
    }

    /**
     * Intoarce durata intervalului in minute
     *
     * @return the length of the interval in minutes
     * @throws bririria.Helpers.SVTException
     */
    public long getIntervalLength() throws SVTException {
        if (intervalStart == null || intervalEnd == null) {
            throw new SVTException("Interval start or end not set!");
        }
        return intervalStart.getDifferenceInMinutes(intervalEnd);
    }

    /**
     * Gives 0 when start or end is missing, the same as for a zero-length interval.
     */
    public long getIntervalLengthWithoutException() {
        try {
            return this.getIntervalLength();
        } catch (SVTException e) {
            return 0;
        }
    }

    /**
     * Intoarce durata intervalului in minute
     *
     * @return
     */
    private long getDuration() {
        return intervalStart.getDifferenceInMinutes(intervalEnd);
    }

    public void calculateMiniIntervals(int nightStart, int nightEnd) {
    }

    /**
     * Checks only the start time, with both bounds exclusive. The start must be set.
     */
    public boolean isBetween(int start, int end) {
        return (this.intervalStart.getEventTime() < end && start < this.intervalStart.getEventTime());
    }

    /**
     * Returns true if interval has start date.
     *
     * @return
     */
    public boolean hasStart() {
        return (this.intervalStart != null);
    }

    /**
     * Returns true if interval has end date.
     *
     * @return
     */
    public boolean hasEnd() {
        return (this.intervalEnd != null);
    }

    /**
     * Return true if the length of the interval is between offset and
     * max_workhours
     *
     * @return
     */
    public boolean isOK() {
        boolean retVal = false;

        // For example, 12 hours gives 720 minutes.
        long maxDiff = this.rg_ref.getGroupSettings().getMax_worktime() * 60;//Max worktime in minutes.
        long diff = 0l;
        // A missing start or end lands in the empty catch and gives false.
        try {
            diff = this.getIntervalLength();//Get the difference in minutes between start and end
            // Before applyZoneOffset, an interval shorter than twice the offset is rejected, e.g.
            // an offset of 5 rejects anything under 10 minutes.
            if (!offset_applied && diff < (this.rg_ref.getGroupSettings().getIn_out_offset() * 2)) {
                return false;
            }
            // Zero or negative length passes only when the end carries a break-time modifier. The
            // end is known to be set here.
            if (diff <= 0 && this.getBreakTimeModifier() == 0) {
                return false;
            }
            if (diff > maxDiff) {   //Peste timpul maxim de lucru: se cauta un start posibil mai apropiat.
                // Candidates are tried in insertion order. The first that fits replaces
                // intervalStart, so isOK changes the interval it checks. If none fits, false.
                for (Event ev : possibleStarts) {
                    if (ev.getDifferenceInMinutes(intervalEnd) <= maxDiff) {
                        this.setIntervalStart(ev);
                        retVal = true;
                        break;
                    }
                }
            } else {
                retVal = true;
            }
        } catch (SVTException ex) {

        }
        return retVal;
    }

    public long timeElapsedSinceInterval(CalculationInterval from) {
        return from.getIntervalEnd().getDifferenceInMinutes(this.getIntervalStart());
    }

    /**
     * Intoarce un string ce reprezinta intervalul
     *
     * @return
     */
    @Override
    public String toString() {
        return "Start: " + (this.hasStart() ? this.intervalStart.toDateString() : "not set")
                + "\nEnd: " + (this.hasEnd() ? this.intervalEnd.toDateString() : "not set")
                + "\nDuration: " + (this.hasStart() && this.hasEnd() ? this.getDuration() : 0)
                + "\n---------------";
    }

    /**
     * Verifica daca un interval se situeaza intre doua date calendaristice
     *
     * @param periodStart Beginning of interval
     * @param periodEnd End of interval
     * @return TRUE if interval start is between periodStart and periodEnd
     */
    public boolean isBetween(DateTime periodStart, DateTime periodEnd) {
        // The start bound is inclusive and the end bound exclusive, so windows that follow each
        // other never share an interval.
        DateTime intervStart = this.getIntervalStart().getEventDate();
        return (intervStart.compareTo(periodEnd) < 0 && intervStart.compareTo(periodStart) >= 0);

    }

    /**
     * Clones this CalculationInterval
     *
     * @return
     */
    @Override
    protected CalculationInterval clone() throws CloneNotSupportedException {
        // Shallow copy: the Events and the possibleStarts list are shared with the original.
        return (CalculationInterval) super.clone();
    }

    /**
     * Returns a clone of itself.
     *
     * @return
     */
    public CalculationInterval copy() {
        try {
            return this.clone();
        } catch (CloneNotSupportedException ex) {
            Log.logToFile_error("Can't clone! Error: " + ex.getMessage());
        }
        return null;
    }

    /**
     * Direction 1 gets the offset added; any other direction gets it subtracted. Copies share
     * these Events and see the shift too. Sets offset_applied so that isOK skips its
     * minimum-length check.
     */
    public void applyZoneOffset() {
        offset_applied = true;
        int minutes = this.rg_ref.getGroupSettings().getIn_out_offset();
        if (this.intervalStart != null) {
            if (this.intervalStart.getDirection() == 1) {
                this.intervalStart.add_zoneOffset(minutes);
            } else {
                this.intervalStart.substract_zoneOffset(minutes);
            }
        }
        if (this.intervalEnd != null) {
            if (this.intervalEnd.getDirection() == 1) {
                this.intervalEnd.add_zoneOffset(minutes);
            } else {
                this.intervalEnd.substract_zoneOffset(minutes);
            }
        }
    }
    
    public int getBreakTimeModifier() {
        return this.intervalEnd.getBreakTimeModifier();
    }

    @Override
    public int compareTo(CalculationInterval o) {
        // Orders by start date; both intervals need a start.
        return this.intervalStart.getEventDate().compareTo(o.intervalStart.getEventDate());
    }

}
