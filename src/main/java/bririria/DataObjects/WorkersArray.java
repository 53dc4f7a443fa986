/*
 * Keeps workers loaded from WorkerDAO at construction in a map keyed by worker id, offering a
 * count, lookup by id and clear().
 */
package bririria.DataObjects;

import java.util.Map;

import bririria.DataAccessLayer.WorkerDAO;
import bririria.Models.Worker;

public class WorkersArray {
    private Map<Integer, Worker> Workers;
    
    public WorkersArray() {
        WorkerDAO workerDAO = new WorkerDAO();
        Workers = workerDAO.getWorkersFromDB();
    }
    
    public int getWorkerCount() {
       return Workers.size(); 
    }
    
    public Worker getWorkerObject(int workerId) {
        // Returns null for ids that were not loaded, or for any id after clear().
        return Workers.get(workerId);
    }
    
    public void clear() {
        Workers.clear();
    }
    
}
