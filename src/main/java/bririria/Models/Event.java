/*
 * Event serves two roles. Built from a stored row, it is a punch used for worktime: eventDate is
 * cut to the whole minute and can be moved by zone offsets or break time, while originalEventDate
 * keeps the received time for ordering. Built at the server with terminal, card and type data, it
 * is an access event stamped at creation, turned into live-view JSON and stored through EventDAO,
 * with SQLiteEventDAO as fallback. Each constructor leaves the other role's fields at defaults;
 * the access constructor leaves both dates null, so compareTo, toString and the time getters need
 * the punch constructor.
 */
package bririria.Models;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Minutes;

import com.google.gson.JsonObject;

import bririria.DataAccessLayer.EventDAO;
import bririria.DataAccessLayer.SQLiteEventDAO;
import bririria.server.ServerDataObjects;

public class Event implements Comparable<Event>
{
	/**
	 * toString shows direction 1 as "+" and any other value as "-".
	 */
	private final int direction;
	private final int eventId;
	private final int workerId;
	private DateTime eventDate;

	// the event date as received, with seconds kept
	private DateTime originalEventDate;

	/**
	 * Starts true; only disableEvent changes it, and nothing sets it back.
	 */
	private boolean countable = true;

	private boolean blocked = false;

	/**
	 * Minutes subtracted by getDifferenceInMinutesApplyBreakTime; only set_breakTimeModifier sets
	 * it, and that also moves eventDate.
	 */
	private int breakTimeModifier = 0;

	// the server's access event: where, who and how, stamped now unless setTimeStamp is called
	private int terminalId, terminalGroupId, workergroupId, cardId, apb, type;
	private long timeStamp;
	/**
	 * Taken once when the object is created, for both constructors; setTimeStamp changes timeStamp
	 * but never this value.
	 */
	private final long imageCaptureTimeStamp = System.currentTimeMillis();
	private int insertedId = 0;

	/**
	 * An access event of the server; type is 1 for a card, 2 for a finger, and cardOrFingerId the
	 * card or template id.
	 */
	public Event(int direction, int terminalId, int terminalGroupId, int workerId, int workerGroupId, int cardOrFingerId, int apb, int type) {
		this.direction = direction;
		// Access events get eventId 0; the database id is kept separately in insertedId after
		// insertion.
		this.eventId = 0;
		this.workerId = workerId;
		this.terminalId = terminalId;
		this.terminalGroupId = terminalGroupId;
		this.workergroupId = workerGroupId;
		this.cardId = cardOrFingerId;
		this.apb = apb;
		this.type = type;
		this.timeStamp = imageCaptureTimeStamp;
	}

  public Event(int direction, int blocked, DateTime eventDate, int eventId, int workerId) {
      this.direction = direction;
			this.originalEventDate = eventDate;
      // Zeroes the seconds and leaves milliseconds as they are, so minute arithmetic sees whole
      // minutes; for example 08:14:59 becomes 08:14:00.
      this.eventDate = eventDate.secondOfMinute().setCopy(0);
			// Only the value 1 means blocked; any other value is false.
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
      return (getDirection() == 1 ? "+" : "-") + eventDate.toString("HH:mm");
  }
  public String toDateString() {
      return eventDate.toString("yyyy-MM-dd") + " " + this.toString();
  }

	@Override
	public int compareTo(Event ev)
	{
		// Orders by the received time, so events within the same minute still sort by their
		// seconds, and zone or break shifts to eventDate never change the order.
		return originalEventDate.compareTo(ev.getOriginalEventDate());
	}

  public long getEventTime() {
      // Minute of the day of the possibly shifted eventDate, from 0 to 1439; for example 08:14
      // gives 8 * 60 + 14 = 494.
      return eventDate.getMinuteOfDay();
  }

  public int getDirection() {
      return direction;
  }

  public long getDifferenceInMinutes(Event to) {
      // Positive when to is later than this event; both dates are full DateTimes, so a span over
      // midnight stays positive.
      return Minutes.minutesBetween(this.getEventDate(), to.getEventDate()).getMinutes();
  }

	public long getDifferenceInMinutesApplyBreakTime(Event to) {
			// Subtracts this event's own break minutes from the span; for eventDates 08:00 and
			// 12:00 with a modifier of 30 the result is 240 - 30 = 210.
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
		// DateTime is immutable, so the shifted value is reassigned; originalEventDate keeps the
		// received time.
		this.eventDate = eventDate.minusMinutes(minutes);
	}

	public void add_zoneOffset(int minutes)
	{
		this.eventDate = eventDate.plusMinutes(minutes);
	}

	public void set_breakTimeModifier(int breakTime)
	{
		// Stores the break minutes and moves eventDate earlier by the same amount, so getEventTime
		// reports the shifted minute from then on.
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

	public int getWorkerId() {
		return workerId;
	}

	public int getTerminalId() {
		return terminalId;
	}

	public int getTerminalGroupId() {
		return terminalGroupId;
	}

	public int getWorkergroupId() {
		return workergroupId;
	}

	public int getCardId() {
		return cardId;
	}

	public int getType() {
		return type;
	}

	public int getIsAntipassBackBlocked() {
		return apb;
	}

	public int getInsertedId() {
		return insertedId;
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public long getImageCaptureTimeStamp() {
		return imageCaptureTimeStamp;
	}

	public String getDateTimeString() {
		// Formats timeStamp in the JVM's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timeStamp));
	}

	/** The name of the event's images; its last part is the event time in milliseconds. */
	public String get_imageIdString() {
		// For terminal 3 and direction 1 this gives "3_1_" followed by the millisecond timestamp.
		return terminalId + "_" + direction + "_" + timeStamp;
	}

	/** The live-view message of a granted event: eventType 1 with its worker and terminal. */
	public String toJsonString() {
		// Looks up names in the shared ServerDataObjects; a worker, terminal or group not found
		// there yields empty strings instead of an error.
		ServerDataObjects sdo = ServerDataObjects.getInstance();
		Worker w = sdo.Workers.getWorkerObject(workerId);
		Terminal t = sdo.Terminals.getTerminalObject(terminalId);
		TerminalGroup tg = sdo.TerminalGroups.getTerminalGroupObject(terminalGroupId);
		JsonObject json = new JsonObject();
		json.addProperty("eventType", "1");
		// insertedId stays 0 until a database insert succeeds, so this carries the real id only
		// when called after insertIntoDB.
		json.addProperty("eventId", String.valueOf(insertedId));
		// Converts milliseconds to whole seconds by integer division, which drops the remainder.
		json.addProperty("eventTime", String.valueOf(timeStamp / 1000));
		json.addProperty("userId", String.valueOf(workerId));
		json.addProperty("workerName", w == null ? "" : w.getWorkerName());
		json.addProperty("nr_matricola", w == null ? "" : w.getNrMatricola());
		json.addProperty("workerImage", w == null ? "" : w.getWorkerImage());
		json.addProperty("workerGroupId", String.valueOf(workergroupId));
		json.addProperty("terminalId", String.valueOf(terminalId));
		json.addProperty("terminalName", t == null ? "" : t.getTerminalName());
		json.addProperty("terminalGroupId", String.valueOf(terminalGroupId));
		json.addProperty("terminalGroupName", tg == null ? "" : tg.getTerminalGroupName());
		json.addProperty("cardId", String.valueOf(cardId));
		json.addProperty("direction", String.valueOf(direction));
		json.addProperty("apb", String.valueOf(apb));
		json.addProperty("imageId", get_imageIdString());
		return json.toString();
	}

	/**
	 * Stores the event, in local.db when the database refuses it; with sendToLiveView it then goes
	 * to the live view.
	 */
	public void insertIntoDB(boolean sendToLiveView) {
		// A result of 0 or less counts as failure and sends the event to the SQLite store;
		// insertedId keeps the failed value, and the live-view push happens either way.
		insertedId = new EventDAO().insertEventIntoDB(this);
		if (insertedId <= 0) {
			new SQLiteEventDAO().insertEventIntoDB(this);
		}
		if (sendToLiveView) {
			ServerDataObjects.liveEvents.addEventToStack(this);
		}
	}

	/** Stores the event on the given connection; returns its id, 0 or less on failure. */
	public int insertIntoDB(Connection connection, boolean sendToLiveView) {
		// This path has no SQLite fallback; the caller sees failure through the returned id, and
		// the live view gets the event only after a successful insert.
		insertedId = new EventDAO().insertEventIntoDB(connection, this);
		if (insertedId > 0 && sendToLiveView) {
			ServerDataObjects.liveEvents.addEventToStack(this);
		}
		return insertedId;
	}

	public void insertFailedEvent() {
		// Same fallback as insertIntoDB: the SQLite store is used only when EventDAO returns 0 or
		// less.
		if (new EventDAO().insertFailedEvent(this) <= 0) {
			new SQLiteEventDAO().insertFailedEventIntoDB(this);
		}
	}

	public void insertIntoBlockedEventsDB(String message) {
		// The message goes unchanged to whichever store takes the event.
		if (new EventDAO().insertBlockedEventIntoDB(this, message) <= 0) {
			new SQLiteEventDAO().insertBlockedEventIntoDB(this, message);
		}
	}
}
