/*
 * Holds a Delegatie's worked and overtime time for one date, taking whole hours in the constructor
 * and keeping minutes, so every getter returns minutes.
 */
package bririria.Models;

import org.joda.time.DateTime;

public class Delegatie {
  private final long worked_hours; // stored in minutes
  private final long overtime_hours; // stored in minutes
  private final DateTime onDate;

  public Delegatie(DateTime onDate, long worked_hours, long overtime_hours)
  {
    // Multiplies as long, e.g. 8 hours becomes 480 minutes.
    this.worked_hours = worked_hours*60L; //transform it from hours to minutes
    this.overtime_hours = overtime_hours*60L;
    this.onDate = onDate;
  }

  public Boolean hasWorkedTime()
  {
    // Only positive values count, so zero or negative parts in both fields give false.
    return worked_hours>0 || overtime_hours>0;
  }

  public long getWorked_hours() {
    return worked_hours;
  }

  public long getOvertime_hours() {
    return overtime_hours;
  }

  public DateTime getOnDate() {
    return onDate;
  }

  public long getTotalLength()
  {
    return this.worked_hours+this.overtime_hours;
  }
}
