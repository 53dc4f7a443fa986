/*
 * Represents a worker group with its entry and exit thresholds and owns two
 * RandomControllGenerator instances, one for entries and one for exits. The generators do not
 * exist until reinit_random_controller runs. That method counts the group's workers through
 * WorkerGroupDAO and builds both generators, after which get_state routes each request to one of
 * them by direction.
 */
package bririria.Models;

import bririria.DataAccessLayer.WorkerGroupDAO;
import bririria.controllers.RandomControllGenerator;

public class WorkerGroup {

   private final int workerGroupId;
   private final String workerGroupName;
   private final int zona_de_pontaj;
   private       RandomControllGenerator random_intrari;
   private       RandomControllGenerator random_iesiri;
   private       int workersCount;
   private       int worker_in_holiday;
   private final int in_yellow;
   private final int in_red;
   private final int out_yellow;
   private final int out_red;

   public WorkerGroup(int workerGroupId, String workerGroupName, int zona_de_pontaj,int in_yellow,int in_red,int out_yellow,int out_red) {
          this.workerGroupId = workerGroupId;
          this.workerGroupName = workerGroupName;
          this.zona_de_pontaj = zona_de_pontaj;
      this.in_yellow = in_yellow;
      this.in_red = in_red;
      this.out_yellow = out_yellow;
      this.out_red = out_red;
   }

    public int getWorkerGroupId() {
           return workerGroupId;
    }

    public String getWorkerGroupName() {
           return workerGroupName;
    }

    /**
     * Both generators are sized with the workers not on holiday; for example 20 workers with 3 on
     * holiday gives 17. The entry generator gets the in thresholds and the exit generator the out
     * thresholds.
     */
    private void _init_random_controller(){
       WorkerGroupDAO wgDAO = new  WorkerGroupDAO();
       workersCount = wgDAO.getWorkerCount(workerGroupId);
       worker_in_holiday = wgDAO.get_WorkerCount_in_holiday(workerGroupId);
       // initializez random controller pt POP_IN si POP_OUT
       random_intrari = new RandomControllGenerator(workersCount - worker_in_holiday,in_yellow, in_red);
       random_iesiri = new RandomControllGenerator(workersCount - worker_in_holiday,out_yellow, out_red);
    }
    private void _clear_random_controller(){
        if(random_intrari!=null)
            random_intrari.clear_counters();
        if(random_iesiri!=null)
            random_iesiri.clear_counters();

    }
    /**
     * Clears the old generators' counters, then replaces them with new ones built from current
     * database counts. The null checks in the clearing step let this run before any generator
     * exists.
     */
    public void  reinit_random_controller(){
       _clear_random_controller();
       _init_random_controller();
    }

    public int get_state(int direction,int user_level){
       // Returns 0 until reinit_random_controller has built both generators.
       if(random_intrari==null || random_iesiri == null)
           return 0;
        //  POP_IN - intrare
        if ( direction == 1){
            return random_intrari.get_state(user_level);
        }else
        { // POP_OUT  - iesire
            return random_iesiri.get_state(user_level);
        }
             }
  public int getPontajZona()
      { return this.zona_de_pontaj; }
}
