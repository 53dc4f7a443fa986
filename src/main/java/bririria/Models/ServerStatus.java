/*
 * Takes a one-time snapshot of server health and serializes it to JSON: online terminal count and
 * list, uptime, low-space partitions, today's successful, blocked and failed event counts, last
 * alert, license state and version. Every field initializer calls a static ServerStatusChecker
 * method. These calls run when an instance is built, before the constructor body, so each new
 * ServerStatus queries the checker again and later changes are not reflected in an existing one.
 * The constructor then adds the base group id from the settings file, and toJSON writes the whole
 * object out through Gson.
 */
package bririria.Models;

import com.google.gson.Gson;

import java.util.ArrayList;

import svt.PassPro.helpers.SettingsFile;

import bririria.controllers.ServerStatusChecker;
import bririria.messages.AlertObject;

public class ServerStatus {

    /**
     * Gson serializes by field, so the JSON keys are the field names as declared here.
     * onlineTerminals, serverVersion and baseGroupId appear in the output even though they have no
     * accessors.
     */
    public String toJSON() {
	Gson gson = new Gson();
	return gson.toJsonTree(this, ServerStatus.class).toString();
    }

    private int onlineTerminalCount = ServerStatusChecker.getOnlineTerminalCount();
    /**
     * The checker's uptime value is divided by 1000 and then narrowed to int, so any remainder is
     * dropped; for example 90500 becomes 90.
     */
    private int serverUptime = (int)(ServerStatusChecker.getServerUptime() / 1000);
    private ArrayList<String> partitionsWithLowSpace = ServerStatusChecker.getAvailableSpace();
    private int successfulEventCount = ServerStatusChecker.getEventCountForToday();
    private int blockedEventCount = ServerStatusChecker.getBlockedEventCountForToday();
    private int failedEventCount = ServerStatusChecker.getFailedEventCountForToday();
    private AlertObject lastAlert = ServerStatusChecker.getLastAlert();
    private boolean isLicenseActive = ServerStatusChecker.isLicenseActive();
    private String onlineTerminals = ServerStatusChecker.getOnlineTerminals();
    private String serverVersion = ServerStatusChecker.getServerVersion();
    private int baseGroupId;

    public ServerStatus() {
	try {
	    // Any failure to read or parse the setting sets baseGroupId to 0 instead of failing
	    // construction. This includes a null or non-numeric value, which makes parseInt throw.
	    baseGroupId = Integer.parseInt(SettingsFile.getBasegroupId());
	} catch(Exception e) {
	    baseGroupId = 0;
	}

    }

    /**
     * @return the onlineTerminalCount
     */
    public int getOnlineTerminalCount() {
        return onlineTerminalCount;
    }

    /**
     * @param onlineTerminalCount the onlineTerminalCount to set
     */
    public void setOnlineTerminalCount(int onlineTerminalCount) {
        // Setters overwrite values captured from the checker, so a caller can change what toJSON
        // reports for this snapshot.
        this.onlineTerminalCount = onlineTerminalCount;
    }

    /**
     * @return the serverUptime
     */
    public int getServerUptime() {
        return serverUptime;
    }

    /**
     * @param serverUptime the serverUptime to set
     */
    public void setServerUptime(int serverUptime) {
        this.serverUptime = serverUptime;
    }

    /**
     * @return the partitionsWithLowSpace
     */
    public ArrayList<String> getPartitionsWithLowSpace() {
        // Returns the stored list itself, not a copy, so changes made by the caller alter this
        // snapshot and its JSON.
        return partitionsWithLowSpace;
    }

    /**
     * @param partitionsWithLowSpace the partitionsWithLowSpace to set
     */
    public void setPartitionsWithLowSpace(ArrayList<String> partitionsWithLowSpace) {
        this.partitionsWithLowSpace = partitionsWithLowSpace;
    }

    /**
     * @return the successfulEventCount
     */
    public int getSuccessfulEventCount() {
        return successfulEventCount;
    }

    /**
     * @param successfulEventCount the successfulEventCount to set
     */
    public void setSuccessfulEventCount(int successfulEventCount) {
        this.successfulEventCount = successfulEventCount;
    }

    /**
     * @return the blockedEventCount
     */
    public int getBlockedEventCount() {
        return blockedEventCount;
    }

    /**
     * @param blockedEventCount the blockedEventCount to set
     */
    public void setBlockedEventCount(int blockedEventCount) {
        this.blockedEventCount = blockedEventCount;
    }

    /**
     * @return the failedEventCount
     */
    public int getFailedEventCount() {
        return failedEventCount;
    }

    /**
     * @param failedEventCount the failedEventCount to set
     */
    public void setFailedEventCount(int failedEventCount) {
        this.failedEventCount = failedEventCount;
    }

    /**
     * @return the lastAlert
     */
    public AlertObject getLastAlert() {
        return lastAlert;
    }

    /**
     * @param lastAlert the lastAlert to set
     */
    public void setLastAlert(AlertObject lastAlert) {
        this.lastAlert = lastAlert;
    }

    /**
     * @return the isLicenseActive
     */
    public boolean isIsLicenseActive() {
        return isLicenseActive;
    }

    /**
     * @param isLicenseActive the isLicenseActive to set
     */
    public void setIsLicenseActive(boolean isLicenseActive) {
        this.isLicenseActive = isLicenseActive;
    }
}
