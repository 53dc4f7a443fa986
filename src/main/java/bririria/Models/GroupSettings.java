/*
 * Holds one worker group's timekeeping settings as ints that are set once by a single 33-argument
 * constructor and read back through getters. Flags are stored as ints and exposed as booleans that
 * are true only for the value 1. Two kinds of getter derive their result instead of returning the
 * field: the normal worktime combines an hours field and a minutes field, and the night-hour
 * bounds turn 1440 into 0.
 */
package bririria.Models;

public class GroupSettings {
    /**
     * All fields are final, so changing a setting means building a new instance.
     */
    private final int in_out_offset;
    private final int max_late;
    private final int overtime_offset;
    private final int max_worktime;
    private final int overtimeLimitAfter;
    private final int normalWorktime;
    /**
     * getNormalWorktime adds this on top of normalWorktime times 60; no range is enforced, so 90
     * here simply adds 90.
     */
    private final int normalWorktimeMinutes;
    private final int overtimeLimitBefore;
    private final int dailyBreakInMinutes;
    private final int weeklyWorkdaysNum;
    private final int lateOffset;
    /**
     * Each flag_ field is compared with 1 by its getter, so 0, 2 or -1 all read as false.
     */
    private final int flag_overtimeCompansateLates;
    private final int flag_breaktime_is_indoor;
    private final int flag_countLates;
    private final int flag_countOvertime;
    private final int flag_outime_as_workhours;
    private final int flag_raportStrict;
    /**
     * Filled from the constructor's f_rotunjire parameter and read through
     * shouldRoundMinutesInColectiva.
     */
    private final int flag_shouldRound;
    /**
     * Filled from f_overtime_limit_apply_for_rests and read through overtimeMinimumIsForRests.
     */
    private final int flag_overtimeLimitAppliesToRests;
    private final int overtimeOffsetMinimum;
    private final int zileNormOreSuplimentare;
    private final int zileNormOreNoapte;
    private final int zileNormOreSupliNoapte;
    private final int zileWeekendOreNormale;
    private final int zileWeekendOreSuplimentare;
    private final int zileWeekendOreNoapte;
    private final int zileWeekendSupliNoapte;
    private final int zileSarbOreNormale;
    private final int zileSarbOreSuplimentare;
    private final int zileSarbOreNoapte;
    private final int zileSarbSupliNoapte;
    /**
     * Stored as given; only the getters turn 1440 into 0.
     */
    private final int nighthourStart;
    private final int nighthourEnd;

    /**
     * Every argument is an int bound by position, so swapping two of them still compiles. The last
     * three fill fields declared earlier (flag_shouldRound, flag_overtimeLimitAppliesToRests,
     * overtimeOffsetMinimum), so the parameter order does not follow the field order.
     */
    public GroupSettings(int in_out_offset, int max_late, int overtime_offset, int max_worktime, int overtimeLimitAfter, int normalWorktime, int normalWorktimeMinutes, int overtimeLimitBefore, int dailyBreakInMinutes, int weeklyWorkdaysNum, int lateOffset, int flag_overtimeCompansateLates, int flag_breaktime_is_indoor, int flag_countLates, int flag_countOvertime, int flag_outime_as_workhours, int flag_raportStrict, int zileNormOreSuplimentare, int zileNormOreNoapte, int zileNormOreSupliNoapte, int zileWeekendOreNormale, int zileWeekendOreSuplimentare, int zileWeekendOreNoapte, int zileWeekendSupliNoapte, int zileSarbOreNormale, int zileSarbOreSuplimentare, int zileSarbOreNoapte, int zileSarbSupliNoapte, int nighthourStart, int nighthourEnd, int f_rotunjire, int f_overtime_limit_apply_for_rests, int overtime_offset_min) {
        this.in_out_offset = in_out_offset;
        this.max_late = max_late;
        this.overtime_offset = overtime_offset;
        this.max_worktime = max_worktime;
        this.overtimeLimitAfter = overtimeLimitAfter;
        this.normalWorktime = normalWorktime;
        this.normalWorktimeMinutes = normalWorktimeMinutes;
        this.overtimeLimitBefore = overtimeLimitBefore;
        this.dailyBreakInMinutes = dailyBreakInMinutes;
        this.weeklyWorkdaysNum = weeklyWorkdaysNum;
        this.lateOffset = lateOffset;
        this.flag_overtimeCompansateLates = flag_overtimeCompansateLates;
        this.flag_breaktime_is_indoor = flag_breaktime_is_indoor;
        this.flag_countLates = flag_countLates;
        this.flag_countOvertime = flag_countOvertime;
        this.flag_outime_as_workhours = flag_outime_as_workhours;
        this.flag_raportStrict = flag_raportStrict;
        this.zileNormOreSuplimentare = zileNormOreSuplimentare;
        this.zileNormOreNoapte = zileNormOreNoapte;
        this.zileNormOreSupliNoapte = zileNormOreSupliNoapte;
        this.zileWeekendOreNormale = zileWeekendOreNormale;
        this.zileWeekendOreSuplimentare = zileWeekendOreSuplimentare;
        this.zileWeekendOreNoapte = zileWeekendOreNoapte;
        this.zileWeekendSupliNoapte = zileWeekendSupliNoapte;
        this.zileSarbOreNormale = zileSarbOreNormale;
        this.zileSarbOreSuplimentare = zileSarbOreSuplimentare;
        this.zileSarbOreNoapte = zileSarbOreNoapte;
        this.zileSarbSupliNoapte = zileSarbSupliNoapte;
        this.nighthourStart = nighthourStart;
        this.nighthourEnd = nighthourEnd;
        this.flag_shouldRound = f_rotunjire;
        this.flag_overtimeLimitAppliesToRests = f_overtime_limit_apply_for_rests;
        this.overtimeOffsetMinimum = overtime_offset_min;
    }

    public int getIn_out_offset() {
        return in_out_offset;
    }

    public int getMax_late() {
        return max_late;
    }

    public int getOvertime_offset() {
        return overtime_offset;
    }

    public int getMax_worktime() {
        return max_worktime;
    }

    public int getOvertimeLimitAfter() {
        return overtimeLimitAfter;
    }

    /**
     * Returns total minutes from the hours and minutes fields, e.g. 8 hours and 30 minutes give 8
     * * 60 + 30 = 510.
     */
    public int getNormalWorktime() {
        return (normalWorktime * 60) + normalWorktimeMinutes;
    }

    public int getOvertimeLimitBefore() {
        return overtimeLimitBefore;
    }

    public int getDailyBreakInMinutes() {
        return dailyBreakInMinutes;
    }

    public int getWeeklyWorkdaysNum() {
        return weeklyWorkdaysNum;
    }

    public int getLateOffset() {
        return lateOffset;
    }

    /**
     * True only when the stored flag is exactly 1; the other is_ getters follow the same rule.
     */
    public boolean is_overtimeCompansateLates() {
        return flag_overtimeCompansateLates == 1;
    }

    public boolean is_breaktime_is_indoor() {
        return flag_breaktime_is_indoor == 1;
    }

    public boolean is_countLates() {
        return flag_countLates == 1;
    }

    public boolean is_countOvertime() {
        return flag_countOvertime == 1;
    }

    public boolean is_outime_as_workhours() {
        return flag_outime_as_workhours == 1;
    }

    public boolean is_raportStrict() {
        return flag_raportStrict == 1;
    }

    public int getZileNormOreSuplimentare() {
        return zileNormOreSuplimentare;
    }

    public int getZileNormOreNoapte() {
        return zileNormOreNoapte;
    }

    public int getZileNormOreSupliNoapte() {
        return zileNormOreSupliNoapte;
    }

    public int getZileWeekendOreNormale() {
        return zileWeekendOreNormale;
    }

    public int getZileWeekendOreSuplimentare() {
        return zileWeekendOreSuplimentare;
    }

    public int getZileWeekendOreNoapte() {
        return zileWeekendOreNoapte;
    }

    public int getZileWeekendSupliNoapte() {
        return zileWeekendSupliNoapte;
    }

    public int getZileSarbOreNormale() {
        return zileSarbOreNormale;
    }

    public int getZileSarbOreSuplimentare() {
        return zileSarbOreSuplimentare;
    }

    public int getZileSarbOreNoapte() {
        return zileSarbOreNoapte;
    }

    public int getZileSarbSupliNoapte() {
        return zileSarbSupliNoapte;
    }

    /**
     * A stored 1440 is reported as 0; any other value, including one above 1440, is returned
     * unchanged.
     */
    public int getNighthourStart() {
        if(nighthourStart == 1440)
            return 0;
        return nighthourStart;
    }

    /**
     * Same rule as getNighthourStart: 1440 becomes 0, and every other value passes through.
     */
    public int getNighthourEnd() {
        if(nighthourEnd == 1440)
            return 0;
        return nighthourEnd;
    }

    public boolean shouldRoundMinutesInColectiva() {
        return flag_shouldRound == 1;
    }

    public boolean overtimeMinimumIsForRests() {
        return flag_overtimeLimitAppliesToRests == 1;
    }

    /**
     * Returns overtimeOffsetMinimum, the value passed as overtime_offset_min, under a different
     * getter name.
     */
    public int getOvertimeMinimumCalculableRest() {
        return overtimeOffsetMinimum;
    }
}
