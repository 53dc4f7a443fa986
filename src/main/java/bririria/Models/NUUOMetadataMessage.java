/*
 * Builds the on-screen text sent as NUUO metadata for either an access event or an alert, wrapped
 * in START and END markers with NEWLINE between lines. For an event it looks up the worker, the
 * worker's group and the terminal group through the shared ServerDataObjects instance, using empty
 * names when a group is not found. A worker id of 0 or an unknown worker gives a short
 * unknown-card text instead. An antipassback-blocked event gets an extra line that reads Blacklist
 * when the blacklist check fails and ACCES BLOCAT otherwise.
 */
package bririria.Models;

import java.util.Date;

import bririria.DataAccessLayer.BlacklistDAO;
import bririria.messages.AlertObject;
import bririria.server.ServerDataObjects;

/**
 * Metadata codes used:<br>
 * NEWLINE - insert new line in the OSD<br>
 * START - entire metadata message is wrapped by Start and End
 *
 * 
 */
public class NUUOMetadataMessage {
    private Event event = null;
    private AlertObject alert = null;

    public static final String NEWLINE = "NEWLINE", OMIT = "OMIT", SUBSTITUTE = "SUBSTITUTE", START = "START", END = "END";

    public NUUOMetadataMessage(Event ev) {
        event = ev;
    }

    public NUUOMetadataMessage(AlertObject alert) {
        this.alert = alert;
    }

    /**
     * The event is checked first, although each constructor sets only one of the two fields.
     */
    public String createMessage() {
        String retValue = "Not defined!"; // should NEVER happen
        if (event != null) {
            retValue = createEventMessage();
        } else if (alert != null) {
            retValue = createAlertMessage();
        }
        return retValue;
    }

    private String createEventMessage() {
        ServerDataObjects sd = ServerDataObjects.getInstance();
        Worker w = sd.Workers.getWorkerObject(event.getWorkerId());
        String retValue = "";
        if (event.getWorkerId() != 0 && w != null) {
            WorkerGroup wgroup = sd.WorkerGroups.getWorkerGroupObject(w.getWorkerGroupId());
            String workerGroupName = "";
            if (wgroup != null) {
                workerGroupName = wgroup.getWorkerGroupName();
            }

            TerminalGroup tGroup = sd.TerminalGroups.getTerminalGroupObject(event.getTerminalGroupId());
            String zonaAcces = "";
            if (tGroup != null) {
                zonaAcces = tGroup.getTerminalGroupName();
            }
            retValue = START + "Nume: " + w.getWorkerName() + NEWLINE
                    + "Grup: " + workerGroupName + NEWLINE
                    + "Zona: " + zonaAcces + NEWLINE
                    + "Marca: " + w.getNrMatricola() + NEWLINE
                    + event.getDateTimeString();
            // Only the value 1 adds the extra line, so the blacklist query runs just for these
            // events.
            if (event.getIsAntipassBackBlocked() == 1) {

                BlacklistDAO blacklistDAO = new BlacklistDAO();
                if (!blacklistDAO.validate(w, event.getTerminalGroupId())) {
                    retValue += NEWLINE + "Blacklist";
                } else {
                    retValue += NEWLINE + "ACCES BLOCAT";
                }
            }
            retValue += END;
        } else {
            retValue = START + "Cartela inexistenta" + NEWLINE + event.getDateTimeString() + END;
        }
        return retValue;
    }

    private String createAlertMessage() {
        // The alert time is read as milliseconds by Date, and the alert text follows on a new
        // line.
        String retValue = START + "Alert (" + new Date(alert.getTime()).toString() + ") " + NEWLINE + alert.getMsg() + END;
        return retValue;
    }
}
