/*
 * Holds one worker's identity and control settings, all fixed at construction. It adds two
 * behaviours: choosing an identifier to show and asking WorkerDAO whether the worker is on
 * holiday.
 */
package bririria.Models;

import bririria.DataAccessLayer.WorkerDAO;

public class Worker {

    private final int workerId;
    private final int workerGroupId;
    private final int gender;
    private final int units;
    private final int originalUnits;
    private final int stopping_frequency;
    private String cnp = "";
    private String nrMatricola = "";
    private String workerName = "";
    private String workerImage = "";
    private String functia = "";

    public Worker(int workerId, int workerGroupId, int gender, int units, int originalUnits,int stopping_frequency, String cnp, String nrMatricola, String workerName, String workerImage, String functia) {
	this.workerId = workerId;
	this.workerGroupId = workerGroupId;
	this.gender = gender;
	this.units = units;
	this.originalUnits = originalUnits;

	// cnp and nrMatricola are turned from null into "" because getIdentificationData calls equals
	// on them. workerName, functia and workerImage are stored as given and may be null.
	this.cnp = cnp == null ? "" : cnp;
	this.nrMatricola = nrMatricola == null ? "" : nrMatricola;
	this.workerName = workerName;
	this.functia = functia;
	this.workerImage = workerImage;
	this.stopping_frequency = stopping_frequency;
    }
    /**
     * @return the workerImage
     */
    public String getWorkerImage() {
        return workerImage;
    }

    public int getWorkerId() {
	return workerId;
    }

    public int getWorkerGroupId() {
	return workerGroupId;
    }
    public String getFunctia() {
	return functia;
    }
    /**
     * @return the stopping_frequency
     */
    public int getStopping_frequency() {
        return stopping_frequency;
    }

    public int getGender() {
	return gender;
    }

    public int getUnits() {
	return units;
    }
    public int getOriginalUnits() {
        return originalUnits;
    }

    public String getCnp() {
	return cnp;
    }

    public String getNrMatricola() {
	return nrMatricola;
    }

    public String getWorkerName() {
	return workerName;
    }

    public String getIdentificationData() {
	// Prefers nrMatricola, falls back to cnp, then to the numeric id. For example, with both
	// strings empty and workerId 42 the result is "42".
	return "" + (nrMatricola.equals("") ? cnp.equals("") ? Integer.valueOf(workerId) : cnp : nrMatricola );
    }

    public Boolean isOnHoliday() {
	// Builds a new DAO and queries it on every call, so the answer is never cached.
	WorkerDAO wdao = new WorkerDAO();
	return wdao.isOnHoliday(workerId);
    }
    /**
     * @return the stopping_frequency
     */
    public int getMarjaControll() {
        // Returns the same value as getStopping_frequency.
        return this.stopping_frequency;
    }
}
