/*
 * Carries one set of rounded totals (normal, two overtime kinds, night, legal holidays, count,
 * missing and delegations) plus a map from holiday type to hours that Gson can export as JSON.
 * Values come in through the constructors or the setters, and equality compares only six of the
 * counters.
 */
package bririria.Models;

import com.google.gson.Gson;

import java.util.HashMap;

public class RoundedValues {
    private int roundedNormal;
    private int roundedOvertime1;
    private int roundedOvertime2;
    private int roundedNight;
    private int roundedLegalHolidays;
    private int roundedCount;
    private int roundedMissing;
    private int delegations;
    /**
     * Keyed by holiday type; both constructors create it empty, and only addHoliday fills it.
     */
    private HashMap<String, Integer> holidays;

    public RoundedValues(int roundedNormal, int roundedOvertime1, int roundedOvertime2, int roundedNight, int roundedLegalHolidays, int roundedCount, int roundedMissing, int delegations) {
        this.roundedNormal = roundedNormal;
        this.roundedOvertime1 = roundedOvertime1;
        this.roundedOvertime2 = roundedOvertime2;
        this.roundedNight = roundedNight;
        this.roundedLegalHolidays = roundedLegalHolidays;
        this.roundedCount = roundedCount;
        this.roundedMissing = roundedMissing;
        this.delegations = delegations;
        this.holidays = new HashMap<>();
    }

    /**
     * Starts every counter at zero with an empty holiday map.
     */
    public RoundedValues() {
        this.roundedNormal = 0;
        this.roundedOvertime1 = 0;
        this.roundedOvertime2 = 0;
        this.roundedNight = 0;
        this.roundedLegalHolidays = 0;
        this.roundedCount = 0;
        this.roundedMissing = 0;
        this.delegations = 0;
        this.holidays = new HashMap<>();
    }

    public int getRoundedNormal() {
        return roundedNormal;
    }

    public int getRoundedOvertime1() {
        return roundedOvertime1;
    }

    public int getRoundedOvertime2() {
        return roundedOvertime2;
    }

    public int getRoundedNight() {
        return roundedNight;
    }

    public int getRoundedLegalHolidays() {
        return roundedLegalHolidays;
    }

    public int getRoundedCount() {
        return roundedCount;
    }

    public int getRoundedMissing() {
        return roundedMissing;
    }

    public int getDelegations() {
        return delegations;
    }

    /**
     * Sets delegations, the field that getDelegations reads back.
     */
    public void setRoundedDelegations(int delegationTotal) {
        this.delegations = delegationTotal;
    }

    public void setRoundedNormal(int roundedNormal) {
        this.roundedNormal = roundedNormal;
    }

    public void setRoundedOvertime1(int roundedOvertime1) {
        this.roundedOvertime1 = roundedOvertime1;
    }

    public void setRoundedOvertime2(int roundedOvertime2) {
        this.roundedOvertime2 = roundedOvertime2;
    }

    public void setRoundedNight(int roundedNight) {
        this.roundedNight = roundedNight;
    }

    public void setRoundedLegalHolidays(int roundedLegalHolidays) {
        this.roundedLegalHolidays = roundedLegalHolidays;
    }

    public void setRoundedCount(int roundedCount) {
        this.roundedCount = roundedCount;
    }

    public void setRoundedMissing(int roundedMissing) {
        this.roundedMissing = roundedMissing;
    }

    /**
     * Uses put, so a repeated type replaces the earlier hours instead of adding to them, e.g.
     * adding a type with 8 and then with 4 leaves 4.
     */
    public void addHoliday(String type, int hours) {
        this.holidays.put(type, hours);
    }

    /**
     * Serializes the holiday map with a new Gson instance on each call; an empty map yields {}.
     */
    public String getHolidayJSON() {
        Gson formatter = new Gson();
        return formatter.toJson(holidays);
    }

    /**
     * Returns the live map as a raw HashMap, so its values come back typed as Object.
     */
    public HashMap getHolidays() {
        return holidays;
    }

    /**
     * Null and objects of other types fail the instanceof check. roundedMissing, delegations and
     * the holiday map are not compared, so two objects that differ only there are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RoundedValues))
            return false;

        if (obj == this)
            return true;

        RoundedValues rv = (RoundedValues) obj;

        return this.roundedNormal == rv.getRoundedNormal()
                && this.roundedNight == rv.getRoundedNight()
                && this.roundedOvertime1 == rv.getRoundedOvertime1()
                && this.roundedOvertime2 == rv.getRoundedOvertime2()
                && this.roundedLegalHolidays == rv.getRoundedLegalHolidays()
                && this.roundedCount == rv.getRoundedCount();
    }
}
