/*
 * Describes a freepass window by a start minute and a duration in minutes, where only a countable
 * value of exactly 1 marks it countable. The end minute comes either from the stored start or from
 * a given event's minute of the day.
 */
package bririria.Models;

public class FreepassTicket {
  private final int startTime; //stored in minutes
  private final int duration;
  private final boolean countable;

  public FreepassTicket(int startTime, int duration, int countable) {
      this.startTime = startTime;
      this.duration = duration;

      this.countable = (countable == 1);
  }

  public int getStartTime() {
      return startTime;
  }

  public long getEndTime(Event startEvent) {
    // Offsets the duration from the event's minute of the day instead of startTime; an event at
    // 08:14 (494) with duration 30 gives 524.
    return startEvent.getEventTime() + duration;
  }

	//return without offseting
	public long getEndTime() {
			return startTime + duration;
	}

  public int getDuration() {
      return duration;
  }

  public boolean isCountable() {
      return countable;
  }
}
