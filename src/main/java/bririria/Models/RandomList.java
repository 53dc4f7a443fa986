package bririria.Models;

import java.util.Random;

// this class is used to provide the boolean logic for worker stopping.
// should_stop variable show us the number of workers that we should stop from a given total and percent from it
// stopped shows us the number of workers that we already did stop.
// checked shows us the total number of workers we evaluater jet..
public class RandomList {
    private int total,percent,stopped=0,checked=0;
    private final int should_stop;

    public RandomList(int total,int percent) {
        this.total = total;
        this.percent = percent;
        // Integer division happens before rounding, so the result is floored. For example, 7 at
        // 50% gives 3.
        should_stop = Math.round((total*percent)/100);
    }
    public int should_stop(){
        return should_stop; // return the value
    }
    
    /**
     * Only the counters reset. total and should_stop keep their values.
     */
    public void reset_counters(){
        stopped=0;
        checked=0;
    }
    /**
     * Method job is to calculate if we will stop the user or allow it, based on How much we have stoppend, and how many we have to stop.
     * @param level Supervisori:Level
     * @return 1 - stop, 0 - allow
     */
    public Integer get_worker_state(int level){
        Integer retVal = -1;
        // Drawn before checked is incremented, so the range uses the count remaining before this
        // worker.
        Integer number=_random();
        increment_checked();
        
        // Once the quota is met, every later worker is allowed.
        if(stopped>=should_stop){
            return 0;
        }
        
       // Forces a stop when the number allowed exceeds total - should_stop. For example, with
       // total 10 and quota 3, the 8th unstopped check stops.
       if((checked - stopped)>(total-should_stop)){
        stopped++;
        return 1;
       }
        
        Integer calc_percent=0;
        // A level below 1 counts as 1. percent is scaled by the level.
        calc_percent = Math.round(percent*((level<1)?1:level));
        calc_percent = (calc_percent<0)?0:calc_percent;
        // limit is calc_percent% of the remaining workers, and a draw up to it stops. For example,
        // 50 remaining at 20% gives limit 10, so draws 1..10 stop.
        Integer limit = Math.round((float)_get_total()*(calc_percent)/100.0F);
        if(number<=limit){
            retVal = 1;
            stopped++;
        }else{
            retVal = 0;
        }
        return retVal;
    }
    /**
     * Method will incerment the number of checked workers. It will easy our calculation given we will not have to revaluate each time the number
     **/
    public void increment_checked(){
        this.checked++;
    }
    /**
     * Method will return the number of remaining workers
     * @return 
     */
    private Integer _get_total(){
        return this.total-this.checked;
    }
    /**
     * Method used to calculate the Random number that we need to Analyze
     * @return 
     */
    private Integer _random(){
        int min = 1;
        int max = _get_total();
        // With one or fewer workers remaining the draw is 0; the quota checks of get_worker_state
        // then already decide, so the draw is not used.
        if(max <= 1){
            return 0;
        }
        Random rand = new Random();
        int randomNum = rand.nextInt((max - min) + 1) + min;
        return randomNum;
    }

    public Integer getTotal() {
        return total;
    }
    
    
}
