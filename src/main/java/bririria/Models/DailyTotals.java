/*
 * Holds one worker's day of time buckets: worked, normal, two overtime tiers, night, holiday,
 * lates, personal and service motivated time, time in and out, missing time and break. Every
 * setter and inc_ method passes its value through NumberHelpers.normalize_value_on_min first.
 * calculateDailyValuesBySettings splits WorktimePieces into these buckets using the group settings
 * reached through the ReportGenerator. calculateMissingHours records the shortfall, and
 * compansateMissingHours offsets it against the other buckets. compansateMissingHours reads
 * oreLipsa and the overtime and holiday buckets, so those must be filled before it runs. add sums
 * one day into a running total, and clearValues zeroes everything so the object can be reused.
 */
package bririria.Models;

import svt.PassPro.helpers.NumberHelpers;

import bririria.Controllers.ReportGenerator;

public class DailyTotals {
    /**
     * The compensation code subtracts getDailyBreakInMinutes and a holiday duration from oreLipsa,
     * so these buckets hold minutes.
     */
    private long totalWorked = 0;
    private long oreNormale = 0;
    private long oreSuplimentare1 = 0;
    private long oreSuplimentare2 = 0;
    private long oreNoapte = 0;
    private long oreSarbatori = 0;
    private long intarzieri = 0;
    private long oreMotivateServiciu = 0;
    private long oreMotivatePersonale = 0;
		/**
		 * totalIn is only written by setTotalIn and clearValues. compansateMissingHours only
		 * checks whether it equals zero.
		 */
		private long totalIn = 0;
    private long totalOut = 0;
    private long oreLipsa = 0;
    /**
     * breakTime is written only by calculateBreakTime and clearValues, so it reads 0 until
     * calculateBreakTime runs.
     */
    private long breakTime = 0;

    /**
     * calculateDailyValuesBySettings, compansateMissingHours and calculateBreakTime all call
     * rg_ref.getGroupSettings(). Built with a null reference, they throw NullPointerException.
     */
    private ReportGenerator rg_ref = null;

    public DailyTotals(ReportGenerator ref){
        this.rg_ref = ref;
    }

    /**
     * Each inc_ method adds the normalized value to its bucket, while the matching set method
     * replaces the bucket. Mixing the two on one day keeps only what came after the last set.
     */
    public void inc_TotalWorked(long totalWorked) {
        this.totalWorked += NumberHelpers.normalize_value_on_min(totalWorked);
    }

    public void inc_OreNormale(long oreNormale) {
        this.oreNormale += NumberHelpers.normalize_value_on_min(oreNormale);
    }

    public void inc_OreSuplimentare1(long oreSuplimentare1) {
        this.oreSuplimentare1 += NumberHelpers.normalize_value_on_min(oreSuplimentare1);
    }

    public void inc_OreSuplimentare2(long oreSuplimentare2) {
        this.oreSuplimentare2 += NumberHelpers.normalize_value_on_min(oreSuplimentare2);
    }

    public void inc_OreNoapte(long oreNoapte) {
        this.oreNoapte += NumberHelpers.normalize_value_on_min(oreNoapte);
    }

    public void inc_OreSarbatori(long oreSarbatori) {
        this.oreSarbatori += NumberHelpers.normalize_value_on_min(oreSarbatori);
    }

    public void inc_Intarzieri(long delay) {
        this.intarzieri+=NumberHelpers.normalize_value_on_min(delay);
    }

    public void inc_OreMotivateServiciu(long oreMotivateServiciu) {
        this.oreMotivateServiciu += NumberHelpers.normalize_value_on_min(oreMotivateServiciu);
    }

    public void inc_OreMotivatePersonale(long oreMotivatePersonale) {
        this.oreMotivatePersonale += NumberHelpers.normalize_value_on_min(oreMotivatePersonale);
    }

    public void inc_TotalOut(long totalOut) {
        this.totalOut += NumberHelpers.normalize_value_on_min(totalOut);
    }

    public void inc_OreLipsa(long oreLipsa) {
        this.oreLipsa += NumberHelpers.normalize_value_on_min(oreLipsa);
    }

    /**
     * Setters overwrite rather than accumulate. Calling setTotalWorked after
     * calculateDailyValuesBySettings discards the code-0 reductions made to totalWorked.
     */
    public void setTotalWorked(long totalWorked) {
        this.totalWorked = NumberHelpers.normalize_value_on_min(totalWorked);
    }

    public void setOreNormale(long oreNormale) {
        this.oreNormale = NumberHelpers.normalize_value_on_min(oreNormale);
    }

    public void setOreSuplimentare1(long oreSuplimentare1) {
        this.oreSuplimentare1 = NumberHelpers.normalize_value_on_min(oreSuplimentare1);
    }

    public void setOreSuplimentare2(long oreSuplimentare2) {
        this.oreSuplimentare2 = NumberHelpers.normalize_value_on_min(oreSuplimentare2);
    }

    public void setOreNoapte(long oreNoapte) {
        this.oreNoapte = NumberHelpers.normalize_value_on_min(oreNoapte);
    }

    public void setOreSarbatori(long oreSarbatori) {
        this.oreSarbatori = NumberHelpers.normalize_value_on_min(oreSarbatori);
    }

    public void setIntarzieri(long delay) {
        this.intarzieri=NumberHelpers.normalize_value_on_min(delay);
    }

    public void setOreMotivateServiciu(long oreMotivateServiciu) {
        this.oreMotivateServiciu = NumberHelpers.normalize_value_on_min(oreMotivateServiciu);
    }

    public void setOreMotivatePersonale(long oreMotivatePersonale) {
        this.oreMotivatePersonale =NumberHelpers.normalize_value_on_min(oreMotivatePersonale);
    }

		public void setTotalOut(long totalOut)
		{
			this.totalOut = NumberHelpers.normalize_value_on_min(totalOut);
		}

		public void setOreLipsa(long oreLipsa)
		{
			this.oreLipsa = NumberHelpers.normalize_value_on_min(oreLipsa);
		}

    public long getTotalWorked() {
        return totalWorked;
    }

    public long getOreNormale() {
        return oreNormale;
    }

    public long getOreSuplimentare1() {
        return oreSuplimentare1;
    }

    public long getOreSuplimentare2() {
        return oreSuplimentare2;
    }

    public long getOreNoapte() {
        return oreNoapte;
    }

    public long getOreSarbatori() {
        return oreSarbatori;
    }

    public long getIntarzieri(){
        return intarzieri;
    }

    /**
     * Service-motivated time is capped by time out when there is any, otherwise by missing time.
     * Example: totalOut 30, motivated 45 gives 30.
     */
    public long calculateOreMotivateServiciu() {
        if(totalOut > 0)
          return Long.min(totalOut,oreMotivateServiciu);

        // Reached only when totalOut is 0 or less. With oreLipsa also 0 or less, the full
        // service-motivated time is returned uncapped.
        if(oreLipsa > 0)
            return Long.min(oreLipsa,oreMotivateServiciu);
        return oreMotivateServiciu;
    }

    public long getOreMotivateServiciu() {
        return oreMotivateServiciu;
    }

    public long getOreMotivatePersonale() {
        return oreMotivatePersonale;
    }

    public long getTotalOut() {
        return totalOut;
    }

    public long getOreLipsa() {
        return oreLipsa;
    }

    public long getTotalIn()
    {
      return totalIn;
    }

		public void setTotalIn(long totalIn)
		{
			this.totalIn = NumberHelpers.normalize_value_on_min(totalIn);
		}

    /**
     * Sums another day's totals without normalizing them again. totalIn and breakTime are not
     * accumulated.
     */
    public void add(DailyTotals totals) {
        this.totalWorked+=totals.getTotalWorked();
        this.oreNormale+=totals.getOreNormale();
        this.oreSuplimentare1+=totals.getOreSuplimentare1();
        this.oreSuplimentare2+=totals.getOreSuplimentare2();
        this.oreNoapte+=totals.getOreNoapte();
        this.oreSarbatori+=totals.getOreSarbatori();
        this.intarzieri+=totals.getIntarzieri();
        this.oreMotivateServiciu+=totals.getOreMotivateServiciu();
        this.oreMotivatePersonale+=totals.getOreMotivatePersonale();
        this.totalOut += totals.getTotalOut();
        this.oreLipsa+=totals.getOreLipsa();
    }

    /**
     * Routes each worktime piece to a bucket according to the group's settings. oreNormale must be
     * derived last, after every other bucket has been filled.
     */
    public void calculateDailyValuesBySettings(WorktimePieces totals) {
        // totalWorked must already be set before this runs, because code-0 pieces are subtracted
        // from it. Example: totalWorked 600 with weekend day hours 120 under setting 0 leaves 480
        // before normal hours are derived.
        calculateDailyValues(totals.get_Normal_Day_Overtime(), rg_ref.getGroupSettings().getZileNormOreSuplimentare());
        calculateDailyValues(totals.get_Normal_Night_Hours(), rg_ref.getGroupSettings().getZileNormOreNoapte());
        calculateDailyValues(totals.get_Normal_Night_Overtime(), rg_ref.getGroupSettings().getZileNormOreSupliNoapte());
        calculateDailyValues(totals.get_Weekend_Day_Hours(), rg_ref.getGroupSettings().getZileWeekendOreNormale());
        calculateDailyValues(totals.get_Weekend_Day_Overtime(), rg_ref.getGroupSettings().getZileWeekendOreSuplimentare());
        calculateDailyValues(totals.get_Weekend_Night_Hours(), rg_ref.getGroupSettings().getZileWeekendOreNoapte());
        calculateDailyValues(totals.get_Weekend_Night_Overtime(), rg_ref.getGroupSettings().getZileWeekendSupliNoapte());
        calculateDailyValues(totals.get_Holiday_Day_Hours(), rg_ref.getGroupSettings().getZileSarbOreNormale());
        calculateDailyValues(totals.get_Holiday_Day_Overtime(), rg_ref.getGroupSettings().getZileSarbOreSuplimentare());
        calculateDailyValues(totals.get_Holiday_Night_Hours(), rg_ref.getGroupSettings().getZileSarbOreNoapte());
        calculateDailyValues(totals.get_Holiday_Night_Overtime(), rg_ref.getGroupSettings().getZileSarbSupliNoapte());

        // This overwrites anything the setting code 1 added. Pieces with code 0 are left out
        // because they were already subtracted from totalWorked. Example: worked 600, overtime1
        // 60, night 120 gives normal 420.
        oreNormale = totalWorked - oreSarbatori - oreSuplimentare1 - oreSuplimentare2 - oreNoapte;
    }

    // setting codes: 0 = not counted, 1 = normal, 2 = night, 3 = overtime 1, 4 = overtime 2, 5 = holiday
    private void calculateDailyValues(long value, int setting){
        // The piece is normalized before routing, so every bucket receives the same adjusted
        // value.
        value = NumberHelpers.normalize_value_on_min(value);
        // A setting outside 0 to 5 matches no case, so that piece is silently dropped from every
        // bucket.
        switch(setting){
            case 0:
                totalWorked -= value;
                // totalWorked is normalized again after the subtraction, because a piece larger
                // than totalWorked would otherwise drive it below zero.
                totalWorked = NumberHelpers.normalize_value_on_min(totalWorked);
                break;
            case 1:
                oreNormale += value;
                break;
            case 2:
                oreNoapte += value;
                break;
            case 3:
                oreSuplimentare1 += value;
                break;
            case 4:
                oreSuplimentare2 += value;
                break;
            case 5:
                oreSarbatori += value;
                break;
        }
    }

    /**
     * Adds only the shortfall not already in oreLipsa. Example: needed 480, worked 420, oreLipsa 0
     * adds 60. A second call with the same values adds nothing more, since 480 - (420 + 60) is 0.
     */
    public void calculateMissingHours(long hoursNeeded) {
        hoursNeeded = NumberHelpers.normalize_value_on_min(hoursNeeded);
        // The test compares only totalWorked, but the amount added also subtracts the oreLipsa
        // already stored. This keeps repeated calls from double counting.
        if(totalWorked < hoursNeeded) {
          this.oreLipsa += NumberHelpers.normalize_value_on_min((hoursNeeded - (totalWorked + oreLipsa)));
        }
    }

    /**
     * Same as the one-argument version, but compares against the given hoursWorked instead of
     * totalWorked.
     */
    public void calculateMissingHours(long hoursNeeded, long hoursWorked) {
      // hoursWorked is not normalized here, unlike hoursNeeded, so a negative hoursWorked enlarges
      // the shortfall.
      hoursNeeded = NumberHelpers.normalize_value_on_min(hoursNeeded);

      if(hoursWorked < hoursNeeded) {
        this.oreLipsa += NumberHelpers.normalize_value_on_min((hoursNeeded - (hoursWorked + oreLipsa)));
      }
    }

    /**
     * Changes oreLipsa and the overtime and holiday fields in place, so each day should be
     * compensated only once. The return value is the hours counted as compensated minus whatever
     * oreLipsa is still missing at the end.
     */
    public long compansateMissingHours(long holidayDuration) {
      // The compensated figure starts from the missing time as it stands before any deduction.
      long compansatedHours = this.oreLipsa;
      holidayDuration = NumberHelpers.normalize_value_on_min(holidayDuration);

      if(this.oreLipsa > 0 )
      {
        // Personal motivated time lowers both the compensated figure and oreLipsa, while service
        // time lowers only oreLipsa. Example: oreLipsa 120, personal 30, service 60 gives
        // compensated 90 and oreLipsa 30. With overtime compensation off, the method returns 90 -
        // 30 = 60.
        compansatedHours-=oreMotivatePersonale;
        oreLipsa -= oreMotivatePersonale;
        oreLipsa -= oreMotivateServiciu;

        // On a holiday the holiday length and the daily break both count against the missing time,
        // and nothing is reported as compensated.
        if(holidayDuration > 0)
        {
          oreLipsa -= holidayDuration;
          oreLipsa -= rg_ref.getGroupSettings().getDailyBreakInMinutes();
          compansatedHours = 0;
        }
        else
        {
          if(this.totalIn == 0 && !rg_ref.getGroupSettings().is_breaktime_is_indoor() && rg_ref.getGroupSettings().is_outime_as_workhours())
          {
          }
        }
      }
      else
      {
        // With no missing time, the compensated figure is the service-motivated time. The return
        // is that value minus the normalized oreLipsa.
        compansatedHours = oreMotivateServiciu;
      }

      // Normalizing here means the deductions above can never leave a negative oreLipsa going into
      // the overtime pass or the return value.
      oreLipsa = NumberHelpers.normalize_value_on_min(oreLipsa);

      // cover the missing time from overtime, then from holiday hours
      if (oreLipsa>0 && rg_ref.getGroupSettings().is_overtimeCompansateLates()) {
        // lipsa is a working copy that each stage reduces. oreLipsa only takes the leftover at the
        // end of the block.
        long lipsa = oreLipsa;

        // Example: lipsa 90, overtime1 30, overtime2 40, holiday 50. Overtime1 drops to 0 and
        // lipsa to 60, then overtime2 drops to 0 and lipsa to 20, then holiday drops to 30 and
        // lipsa to 0.
        long remaining = lipsa - oreSuplimentare1;
        if (remaining <= 0)
        {
          oreSuplimentare1 -= lipsa;
          lipsa = 0;
        }
        else
        {
          lipsa -= oreSuplimentare1;
          oreSuplimentare1 = 0;
          remaining = lipsa - oreSuplimentare2;
          if (remaining <= 0)
          {
            oreSuplimentare2 -= lipsa;
            lipsa = 0;
          }
          else
          {
            lipsa -= oreSuplimentare2;
            oreSuplimentare2 = 0;
            remaining = lipsa - oreSarbatori;
            if (remaining <= 0)
            {
              oreSarbatori -= lipsa;
              lipsa = 0;
            }
            else
            {
              // Once all three buckets are used up, lipsa keeps the uncovered remainder, and that
              // becomes the new oreLipsa.
              lipsa-=oreSarbatori;
              oreSarbatori = 0;
            }
          }
        }

          oreLipsa = lipsa;
        }
        // Any missing time still uncovered is taken off the compensated figure. Example:
        // compensated 60 with 20 minutes left uncovered returns 40.
        return compansatedHours - oreLipsa;
    }

    /**
     * Always the group's fixed daily break, whatever was actually taken.
     */
    public void calculateBreakTime() {
      breakTime = rg_ref.getGroupSettings().getDailyBreakInMinutes();
    }

    /**
     * Resets every field, including totalIn and breakTime, so the object can be reused for another
     * day.
     */
    public void clearValues(){
        totalWorked = 0;
        oreNormale = 0;
        oreSuplimentare1 = 0;
        oreSuplimentare2 = 0;
        oreNoapte = 0;
        oreSarbatori = 0;
        intarzieri = 0;
        oreMotivateServiciu = 0;
        oreMotivatePersonale = 0;
        totalIn = 0;
        totalOut = 0;
        oreLipsa = 0;
        breakTime = 0;
    }

    /**
     * Because add never accumulates breakTime, a running total built with add reports only its own
     * breakTime.
     */
    public long getBreakTime() {
        return this.breakTime;
    }
}
