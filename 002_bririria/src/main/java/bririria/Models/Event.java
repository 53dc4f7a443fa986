package bririria.Models;

import org.joda.time.DateTime;
import org.joda.time.Minutes;

public class Event implements Comparable<Event>
{
	private final int direction;
	private final int eventId;
	private final int workerId;
	private DateTime eventDate;

	// the event date as received, with seconds kept
	private DateTime originalEventDate;

	private boolean countable = true;

	private boolean blocked = false;

	private int breakTimeModifier = 0;

  public Event(int direction, int blocked, DateTime eventDate, int eventId, int workerId) {
      this.direction = direction;
			this.originalEventDate = eventDate;
      // Seconds are dropped so that differences and minute-of-day values count whole minutes.
      // originalEventDate keeps the exact time.
      this.eventDate = eventDate.secondOfMinute().setCopy(0);
			this.blocked = (blocked == 1);
			this.eventId = eventId;
			this.workerId = workerId;
			this.breakTimeModifier=0;
  }

  public void disableEvent(){
      countable = false;
  }
  public boolean isCountable()
	{
			return countable;
	}

	@Override
  public String toString() {
      // Direction 1 is shown as "+", and any other value as "-".
      return (getDirection() == 1 ? "+" : "-") + eventDate.toString("HH:mm");
  }
  public String toDateString() {
      return eventDate.toString("yyyy-MM-dd") + " " + this.toString();
  }

	@Override
	public int compareTo(Event ev)
	{
		return originalEventDate.compareTo(ev.getOriginalEventDate());
	}

  /**
   * Minute of the day from the shifted date, so it reflects any offset or break applied.
   */
  public long getEventTime() {
      return eventDate.getMinuteOfDay();
  }

  public int getDirection() {
      return direction;
  }

  public long getDifferenceInMinutes(Event to) {
      return Minutes.minutesBetween(this.getEventDate(), to.getEventDate()).getMinutes();
  }

	/**
	 * Subtracts the stored break on top of any break already applied to eventDate by
	 * set_breakTimeModifier.
	 */
	public long getDifferenceInMinutesApplyBreakTime(Event to) {
			return Minutes.minutesBetween(this.getEventDate(), to.getEventDate()).getMinutes() - breakTimeModifier;
	}

  public DateTime getEventDate() {
      return eventDate;
  }

  public int getEventId() {
      return eventId;
  }

  public int getWorkerID() {
      return workerId;
  }

	public void substract_zoneOffset(int minutes)
	{
		this.eventDate = eventDate.minusMinutes(minutes);
	}

	public void add_zoneOffset(int minutes)
	{
		this.eventDate = eventDate.plusMinutes(minutes);
	}

	/**
	 * Shifts eventDate back by the break each time it is called, so repeated calls add up. The
	 * stored modifier is only the latest value.
	 */
	public void set_breakTimeModifier(int breakTime)
	{
		this.breakTimeModifier = breakTime;
		// shift the event date back by the break time
		this.substract_zoneOffset(breakTime);
	}

	public int getBreakTimeModifier()
	{
		return breakTimeModifier;
	}

	public DateTime getOriginalEventDate() {
		return originalEventDate;
 }
}
