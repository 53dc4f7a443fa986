/*
 * Holds the ConcurrentHashMap of worker groups returned by WorkerGroupDAO.getWorkerGroupsFromDB,
 * keyed by group id. It offers a count, lookup by id, and a pass that calls
 * reinit_random_controller on every group.
 */
package bririria.DataObjects;

import java.util.Map;

import bririria.DataAccessLayer.WorkerGroupDAO;
import bririria.Models.WorkerGroup;

public class WorkerGroupsArray {
     private Map<Integer, WorkerGroup> workerGroups;
     
    public WorkerGroupsArray() {
        WorkerGroupDAO wgDAO = new WorkerGroupDAO();
        workerGroups = wgDAO.getWorkerGroupsFromDB();
    }
    
    public int getWorkerGroupsCount() {
       return workerGroups.size(); 
    }
    
    public WorkerGroup getWorkerGroupObject(int workerGroupId) {
        // Returns null for an unknown id, including when the load failed and left the map empty.
        return workerGroups.get(workerGroupId);
    }
    
    public void reinit_random_controll() {
        for (WorkerGroup wg: workerGroups.values() ) {
            wg.reinit_random_controller();
        }
    }
    
    public void clear() {
        workerGroups.clear();
    }
}
