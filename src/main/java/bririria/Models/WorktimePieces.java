/*
 * Keeps twenty-one long counters in three groups of seven (intervalum, beforeInterval,
 * afterInterval), each split into a total, a day and a night total, and the weekend and holiday
 * parts of day and night. Callers fill the counters through setters that overwrite, inc_ methods
 * that add, or add, which merges another instance counter by counter. The get_ methods at the end
 * derive overtime and hours from the stored counters on every call, with no caching, so they
 * always reflect the latest updates. Nothing is checked or clamped, so inconsistent counters give
 * negative derived figures.
 */
package bririria.Models;

public class WorktimePieces {
    /**
     * Every counter starts at zero, so a fresh instance can be summed into with inc_ methods or
     * add without any setup. The derived getters treat the weekend and holiday fields as parts of
     * the matching day or night total, which is why they are subtracted from that total rather
     * than added to it.
     */
    private long intervalum_total = 0;
    private long intervalum_day_total = 0;
    private long intervalum_day_weekend = 0;
    private long intervalum_day_holiday = 0;
    private long intervalum_night_total = 0;
    private long intervalum_night_weekend = 0;
    private long intervalum_night_holiday = 0;


    /**
     * The derived getters read these before-interval counters only as overtime, always together
     * with the matching afterInterval counter.
     */
    private long beforeInterval_total = 0;
    private long beforeInterval_day_total = 0;
    private long beforeInterval_day_weekend = 0;
    private long beforeInterval_day_holiday = 0;
    private long beforeInterval_night_total = 0;
    private long beforeInterval_night_weekend = 0;
    private long beforeInterval_night_holiday = 0;

    /**
     * Every derived getter adds the after and before counters with the same sign, so moving a
     * piece from one group to the other changes no derived figure, only the raw getters.
     */
    private long afterInterval_total = 0;
    private long afterInterval_day_total = 0;
    private long afterInterval_day_weekend = 0;
    private long afterInterval_day_holiday = 0;
    private long afterInterval_night_total = 0;
    private long afterInterval_night_weekend = 0;
    private long afterInterval_night_holiday = 0;

    /**
     * Each setter replaces the stored value and discards anything accumulated there by inc_
     * methods or add; the other twenty counters are untouched.
     */
    public void setIntervalum_total(long intervalum_total) {
        this.intervalum_total = intervalum_total;
    }

    public void setIntervalum_day_total(long intervalum_day_total) {
        this.intervalum_day_total = intervalum_day_total;
    }

    public void setIntervalum_day_weekend(long intervalum_day_weekend) {
        this.intervalum_day_weekend = intervalum_day_weekend;
    }

    public void setIntervalum_day_holiday(long intervalum_day_holiday) {
        this.intervalum_day_holiday = intervalum_day_holiday;
    }

    public void setIntervalum_night_total(long intervalum_night_total) {
        this.intervalum_night_total = intervalum_night_total;
    }

    public void setIntervalum_night_weekend(long intervalum_night_weekend) {
        this.intervalum_night_weekend = intervalum_night_weekend;
    }

    public void setIntervalum_night_holiday(long intervalum_night_holiday) {
        this.intervalum_night_holiday = intervalum_night_holiday;
    }

    public void setBeforeInterval_total(long beforeInterval_total) {
        this.beforeInterval_total = beforeInterval_total;
    }

    public void setBeforeInterval_day_total(long beforeInterval_day_total) {
        this.beforeInterval_day_total = beforeInterval_day_total;
    }


    public void setBeforeInterval_day_weekend(long beforeInterval_day_weekend) {
        this.beforeInterval_day_weekend = beforeInterval_day_weekend;
    }

    public void setBeforeInterval_day_holiday(long beforeInterval_day_holiday) {
        this.beforeInterval_day_holiday = beforeInterval_day_holiday;
    }

    public void setBeforeInterval_night_total(long beforeInterval_night_total) {
        this.beforeInterval_night_total = beforeInterval_night_total;
    }

    public void setBeforeInterval_night_weekend(long beforeInterval_night_weekend) {
        this.beforeInterval_night_weekend = beforeInterval_night_weekend;
    }

    public void setBeforeInterval_night_holiday(long beforeInterval_night_holiday) {
        this.beforeInterval_night_holiday = beforeInterval_night_holiday;
    }

    public void setAfterInterval_total(long afterInterval_total) {
        this.afterInterval_total = afterInterval_total;
    }

    public void setAfterInterval_day_total(long afterInterval_day_total) {
        this.afterInterval_day_total = afterInterval_day_total;
    }

    public void setAfterInterval_day_weekend(long afterInterval_day_weekend) {
        this.afterInterval_day_weekend = afterInterval_day_weekend;
    }

    public void setAfterInterval_day_holiday(long afterInterval_day_holiday) {
        this.afterInterval_day_holiday = afterInterval_day_holiday;
    }

    public void setAfterInterval_night_total(long afterInterval_night_total) {
        this.afterInterval_night_total = afterInterval_night_total;
    }

    public void setAfterInterval_night_weekend(long afterInterval_night_weekend) {
        this.afterInterval_night_weekend = afterInterval_night_weekend;
    }

    public void setAfterInterval_night_holiday(long afterInterval_night_holiday) {
        this.afterInterval_night_holiday = afterInterval_night_holiday;
    }

    /**
     * Each inc_ method adds its argument to one counter, so a negative argument lowers it; long
     * addition wraps silently on overflow under Java arithmetic.
     */
    public void inc_Intervalum_total(long intervalum_total) {
        this.intervalum_total += intervalum_total;
    }

    public void inc_Intervalum_day_total(long intervalum_day_total) {
        this.intervalum_day_total += intervalum_day_total;
    }

    public void inc_Intervalum_day_weekend(long intervalum_day_weekend) {
        this.intervalum_day_weekend += intervalum_day_weekend;
    }

    public void inc_Intervalum_day_holiday(long intervalum_day_holiday) {
        this.intervalum_day_holiday += intervalum_day_holiday;
    }

    public void inc_Intervalum_night_total(long intervalum_night_total) {
        this.intervalum_night_total += intervalum_night_total;
    }

    public void inc_Intervalum_night_weekend(long intervalum_night_weekend) {
        this.intervalum_night_weekend += intervalum_night_weekend;
    }

    public void inc_Intervalum_night_holiday(long intervalum_night_holiday) {
        this.intervalum_night_holiday += intervalum_night_holiday;
    }

    public void inc_BeforeInterval_total(long beforeInterval_total) {
        this.beforeInterval_total += beforeInterval_total;
    }

    public void inc_BeforeInterval_day_total(long beforeInterval_day_total) {
        this.beforeInterval_day_total += beforeInterval_day_total;
    }

    public void inc_BeforeInterval_day_weekend(long beforeInterval_day_weekend) {
        this.beforeInterval_day_weekend += beforeInterval_day_weekend;
    }

    public void inc_BeforeInterval_day_holiday(long beforeInterval_day_holiday) {
        this.beforeInterval_day_holiday += beforeInterval_day_holiday;
    }

    public void inc_BeforeInterval_night_total(long beforeInterval_night_total) {
        this.beforeInterval_night_total += beforeInterval_night_total;
    }

    public void inc_BeforeInterval_night_weekend(long beforeInterval_night_weekend) {
        this.beforeInterval_night_weekend += beforeInterval_night_weekend;
    }

    public void inc_BeforeInterval_night_holiday(long beforeInterval_night_holiday) {
        this.beforeInterval_night_holiday += beforeInterval_night_holiday;
    }

    public void inc_AfterInterval_total(long afterInterval_total) {
        this.afterInterval_total += afterInterval_total;
    }

    public void inc_AfterInterval_day_total(long afterInterval_day_total) {
        this.afterInterval_day_total += afterInterval_day_total;
    }

    public void inc_AfterInterval_day_weekend(long afterInterval_day_weekend) {
        this.afterInterval_day_weekend += afterInterval_day_weekend;
    }

    public void inc_AfterInterval_day_holiday(long afterInterval_day_holiday) {
        this.afterInterval_day_holiday += afterInterval_day_holiday;
    }

    public void inc_AfterInterval_night_total(long afterInterval_night_total) {
        this.afterInterval_night_total += afterInterval_night_total;
    }

    public void inc_AfterInterval_night_weekend(long afterInterval_night_weekend) {
        this.afterInterval_night_weekend += afterInterval_night_weekend;
    }

    public void inc_AfterInterval_night_holiday(long afterInterval_night_holiday) {
        this.afterInterval_night_holiday += afterInterval_night_holiday;
    }


    /**
     * The getters return the raw stored values; add reads the other instance through them, and the
     * derived get_ methods below read the fields directly.
     */
    public long getIntervalum_total() {
        return intervalum_total;
    }

    public long getIntervalum_day_total() {
        return intervalum_day_total;
    }

    public long getIntervalum_day_weekend() {
        return intervalum_day_weekend;
    }

    public long getIntervalum_day_holiday() {
        return intervalum_day_holiday;
    }

    public long getIntervalum_night_total() {
        return intervalum_night_total;
    }

    public long getIntervalum_night_weekend() {
        return intervalum_night_weekend;
    }

    public long getIntervalum_night_holiday() {
        return intervalum_night_holiday;
    }

    public long getBeforeInterval_total() {
        return beforeInterval_total;
    }

    public long getBeforeInterval_day_total() {
        return beforeInterval_day_total;
    }

    public long getBeforeInterval_day_weekend() {
        return beforeInterval_day_weekend;
    }

    public long getBeforeInterval_day_holiday() {
        return beforeInterval_day_holiday;
    }

    public long getBeforeInterval_night_total() {
        return beforeInterval_night_total;
    }

    public long getBeforeInterval_night_weekend() {
        return beforeInterval_night_weekend;
    }

    public long getBeforeInterval_night_holiday() {
        return beforeInterval_night_holiday;
    }

    public long getAfterInterval_total() {
        return afterInterval_total;
    }

    public long getAfterInterval_day_total() {
        return afterInterval_day_total;
    }

    public long getAfterInterval_day_weekend() {
        return afterInterval_day_weekend;
    }

    public long getAfterInterval_day_holiday() {
        return afterInterval_day_holiday;
    }

    public long getAfterInterval_night_total() {
        return afterInterval_night_total;
    }

    public long getAfterInterval_night_weekend() {
        return afterInterval_night_weekend;
    }

    public long getAfterInterval_night_holiday() {
        return afterInterval_night_holiday;
    }


    /**
     * Sums all twenty-one counters of newPieces into this one, leaving newPieces unchanged.
     * Passing this instance itself doubles every counter, because each line reads its own field
     * before writing it. A null argument throws NullPointerException on the first line before any
     * field changes.
     */
    public void add(WorktimePieces newPieces) {
        this.intervalum_total += newPieces.getIntervalum_total();
        this.intervalum_day_total += newPieces.getIntervalum_day_total();
        this.intervalum_day_weekend += newPieces.getIntervalum_day_weekend();
        this.intervalum_day_holiday += newPieces.getIntervalum_day_holiday();
        this.intervalum_night_total += newPieces.getIntervalum_night_total();
        this.intervalum_night_weekend += newPieces.getIntervalum_night_weekend();
        this.intervalum_night_holiday += newPieces.getIntervalum_night_holiday();
        this.beforeInterval_total += newPieces.getBeforeInterval_total();
        this.beforeInterval_day_total += newPieces.getBeforeInterval_day_total();
        this.beforeInterval_day_weekend += newPieces.getBeforeInterval_day_weekend();
        this.beforeInterval_day_holiday += newPieces.getBeforeInterval_day_holiday();
        this.beforeInterval_night_total += newPieces.getBeforeInterval_night_total();
        this.beforeInterval_night_weekend += newPieces.getBeforeInterval_night_weekend();
        this.beforeInterval_night_holiday += newPieces.getBeforeInterval_night_holiday();
        this.afterInterval_total += newPieces.getAfterInterval_total();
        this.afterInterval_day_total += newPieces.getAfterInterval_day_total();
        this.afterInterval_day_weekend += newPieces.getAfterInterval_day_weekend();
        this.afterInterval_day_holiday += newPieces.getAfterInterval_day_holiday();
        this.afterInterval_night_total += newPieces.getAfterInterval_night_total();
        this.afterInterval_night_weekend += newPieces.getAfterInterval_night_weekend();
        this.afterInterval_night_holiday += newPieces.getAfterInterval_night_holiday();

    }

    // Overtime outside the interval, excluding weekend and holiday parts
    public long get_Normal_Day_Overtime() {
        // After part: the day total minus its holiday and weekend parts. With an after day total
        // of 300, holiday 60 and weekend 90, this gives 150.
        long normal_day_overtime = afterInterval_day_total - afterInterval_day_holiday - afterInterval_day_weekend;

        // The before part is added in the same way: a before day total of 120 with holiday 0 and
        // weekend 30 adds 90, which gives 240 in all.
        normal_day_overtime += beforeInterval_day_total - beforeInterval_day_holiday - beforeInterval_day_weekend;

        return normal_day_overtime;
    }

    /**
     * Night counterpart of get_Normal_Day_Overtime: the after and before night totals, each minus
     * its holiday and weekend night parts, are added together.
     */
    public long get_Normal_Night_Overtime() {
        long normal_night_overtime = afterInterval_night_total - afterInterval_night_holiday - afterInterval_night_weekend;

        normal_night_overtime += beforeInterval_night_total - beforeInterval_night_holiday - beforeInterval_night_weekend;

        return normal_night_overtime;
    }

    /**
     * Only stays non-negative when the intervalum night counters already include the before and
     * after night pieces, because the normal night overtime is taken out of the intervalum night
     * figure.
     */
    public long get_Normal_Night_Hours() {
        long normal_night_hours = intervalum_night_total - intervalum_night_holiday - intervalum_night_weekend;
        // With an intervalum night total of 600, holiday 60 and weekend 120, the line above gives
        // 420; a normal night overtime of 100 then leaves 320.
        normal_night_hours -= get_Normal_Night_Overtime();

        return normal_night_hours;
    }

    /**
     * These are exactly the weekend parts that get_Normal_Day_Overtime subtracts. As a result,
     * normal, weekend and holiday day overtime always add up to afterInterval_day_total plus
     * beforeInterval_day_total.
     */
    public long get_Weekend_Day_Overtime() {
        return afterInterval_day_weekend + beforeInterval_day_weekend;
    }

    /**
     * Weekend day hours are the intervalum weekend day counter minus the weekend day overtime, so
     * the overtime is not counted twice.
     */
    public long get_Weekend_Day_Hours() {
        long weekend_day_hours = this.intervalum_day_weekend;
        // With an intervalum_day_weekend of 480 and weekend day overtime of 60, the result is 420;
        // it goes negative if the before and after weekend parts exceed the intervalum figure.
        weekend_day_hours -= this.get_Weekend_Day_Overtime();
        return weekend_day_hours;
    }

    /**
     * Night version of the weekend overtime. Together with the normal and holiday night overtime,
     * it adds up to the after and before night totals.
     */
    public long get_Weekend_Night_Overtime() {
        return afterInterval_night_weekend + beforeInterval_night_weekend;
    }

    /**
     * The intervalum weekend night counter minus the weekend night overtime, following the same
     * pattern as get_Weekend_Day_Hours.
     */
    public long get_Weekend_Night_Hours() {
        long weekend_night_hours = this.intervalum_night_weekend;
        weekend_night_hours -= this.get_Weekend_Night_Overtime();
        return weekend_night_hours;
    }

    /**
     * These are the holiday day parts that get_Normal_Day_Overtime subtracts. An after value of 30
     * and a before value of 15 give 45.
     */
    public long get_Holiday_Day_Overtime() {
        return afterInterval_day_holiday + beforeInterval_day_holiday;
    }

    /**
     * The intervalum holiday day counter minus the holiday day overtime; an intervalum_day_holiday
     * of 240 with 45 of overtime leaves 195.
     */
    public long get_Holiday_Day_Hours() {
        long holiday_day_hours = this.intervalum_day_holiday;
        holiday_day_hours -= this.get_Holiday_Day_Overtime();

        return holiday_day_hours;
    }

    /**
     * Holiday night overtime: the after and before holiday night parts added, mirroring
     * get_Holiday_Day_Overtime.
     */
    public long get_Holiday_Night_Overtime() {
        return afterInterval_night_holiday + beforeInterval_night_holiday;
    }

    /**
     * Holiday night hours are the intervalum holiday night counter minus the holiday night
     * overtime. The result is negative when the overtime parts are larger than that counter.
     */
    public long get_Holiday_Night_Hours() {
        long holiday_night_hours = this.intervalum_night_holiday;
        holiday_night_hours -= this.get_Holiday_Night_Overtime();

        return holiday_night_hours;
    }


}
