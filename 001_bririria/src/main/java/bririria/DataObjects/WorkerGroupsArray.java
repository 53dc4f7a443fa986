package bririria.DataObjects;

import java.util.Map;

import bririria.DataAccessLayer.WorkerGroupDAO;
import bririria.Models.WorkerGroup;

public class WorkerGroupsArray {
     private Map<Integer, WorkerGroup> WorkerGroupsArray;
     
    public WorkerGroupsArray() {
        WorkerGroupDAO wgDAO = new WorkerGroupDAO();
        WorkerGroupsArray = wgDAO.getWorkerGroupsFromDB();
    }
    
    public int getWorkerGroupsCount() {
       return WorkerGroupsArray.size(); 
    }
    
    public WorkerGroup getWorkerGroupObject(int workerGroupId) {
        return WorkerGroupsArray.get(workerGroupId);
    }
    
    /**
     * Resets only the groups loaded when this instance was built. Groups added to the database
     * later are left out.
     */
    public void reinit_random_controll() {
        for (WorkerGroup wg: WorkerGroupsArray.values() ) {
            wg.reinit_random_controller();
        }
    }
    
    public void clear() {
        WorkerGroupsArray.clear();
    }
}
