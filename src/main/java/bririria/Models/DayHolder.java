/*
 * Collects everything known about one date: its punch events, freepass tickets, holidays and at
 * most one Delegatie, plus the timetable, totals and rounded values that outside code computes and
 * sets later. The constructor starts all three lists empty, so the has* checks work until a setter
 * replaces a list. Events are appended one by one, while tickets and holidays are replaced as
 * whole lists. The Delegatie is kept as an Optional, so getTotalDelegations yields 0 when none is
 * set.
 */
package bririria.Models;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.joda.time.DateTime;

/**
 * A container for storing information about a date
 */
public class DayHolder {
		private DateTime date;
		private List<Event> events = null;
		private List<FreepassTicket> freepassTickets = null;
		private List<Holiday> holidays = null;
		private Optional<Delegatie> delegatie;

		private TimeTable tt = null;
		private WorktimePieces calculatedIntervals = new WorktimePieces();
		private DailyTotals totals = null;
		/**
		 * roundedValues starts as an empty object, so getRoundedValues returns non-null until a
		 * setter replaces it; tt and totals stay null until their setters run.
		 */
		private RoundedValues roundedValues = new RoundedValues();

    public DayHolder(DateTime date) {
				this.date = date;
				events = new ArrayList<>();
				freepassTickets = new ArrayList<>();
				holidays = new ArrayList<>();
				delegatie = Optional.empty();
    }

    public DateTime getDate() {
        return date;
    }

		public void addEvent(Event ev)
		{
			events.add(ev);
		}

		public void setFreepassTickets(List<FreepassTicket> fpt)
		{
			// Stores the caller's list reference as is, so later changes to that list show here;
			// passing null makes hasFreepassTickets throw.
			freepassTickets = fpt;
		}

		public void setHolidays(List<Holiday> holidays)
		{
			this.holidays = holidays;
		}

		public void setDelegatie(Delegatie delegatie)
		{
			// ofNullable lets a null argument clear any earlier Delegatie back to empty.
			this.delegatie = Optional.ofNullable(delegatie);
		}

    public Delegatie getDelegatie()
    {
      // Returns null when no Delegatie is set; getOptionalDelegation gives the same value without
      // the null.
      return delegatie.orElse(null);
    }

    public Optional<Delegatie> getOptionalDelegation()
    {
      return delegatie;
    }

		public Boolean hasEvents()
		{
			return events.size() > 0;
		}

		public Boolean hasFreepassTickets()
		{
			return freepassTickets.size() > 0;
		}

		public Boolean hasHolidays()
		{
			return holidays.size() > 0;
		}

		public String getDateString()
		{
			// Formats in the DateTime's own zone with a four-digit year and zero-padded month and
			// day.
			return getDate().toString("yyyy-MM-dd");
		}

		public List<Event> getEvents()
		{
			return events;
		}

		public boolean hasLegalHolidays()
		{
			if(hasHolidays())
			{
				for(Holiday h: holidays)
				{
					// A holiday counts only when its type equals "Sl" exactly, case included; the
					// first match returns true without checking the rest.
					if(h.getType().compareTo("Sl") == 0)
						return true;
				}
			}
			return false;
		}

		public List<FreepassTicket> getFreepassTickets()
		{
			return freepassTickets;
		}

		public List<Holiday> getHolidays()
		{
			return holidays;
		}

		public void setTotals(DailyTotals totals){
			this.totals = totals;
		}
		public DailyTotals getTotals(){
			return this.totals;
		}
		public void setRoundedValues(RoundedValues rv)
		{
			this.roundedValues = rv;
		}
		public RoundedValues getRoundedValues()
		{
			return this.roundedValues;
		}

		public long getTotalDelegations()
		{
			// Sums the Delegatie's worked and overtime minutes, e.g. Delegatie(date, 8, 2) gives
			// 480 + 120 = 600; with none set the result is 0.
			return delegatie.map(Delegatie::getTotalLength).orElse(0L);
		}

		public void setTimeTable(TimeTable tt){
			this.tt = tt;
		}
		public TimeTable getTimeTable() {
					return tt;
		}

}
