/*
 * Makes the whole access decision in the constructor; callers only read the results afterwards. A
 * null worker is refused at once. Otherwise the settings for the worker group and terminal group
 * are loaded, and defaults are used when the load fails or finds nothing. The four rules are then
 * checked in a fixed order, and once a blocking violation is recorded the later checks are
 * skipped. The reply message comes from the final error code and blocked flag.
 */
package bririria.controllers;

import java.sql.SQLException;

import svt.PassPro.helpers.Log;

import bririria.DataAccessLayer.AccessControllDAO;
import bririria.DataAccessLayer.BlacklistDAO;
import bririria.Models.AccessControllSettings;
import bririria.Models.Terminal;
import bririria.Models.Worker;
import bririria.helpers.SVTMessage;

/**
 * Decides one access of a worker on a terminal: granted (0x18), denied (0x1A), granted with a
 * violation (0x1C) or blocked (0x1D). The reply payload is set by the caller.
 */
public class AccessControllHandler {

    /**
     * Values of getLastErrorCode; ERROR_NONE means no rule was violated.
     */
    public static final int ERROR_NONE = 0;
    public static final int ERROR_UNKNOWN_WORKER = 1;
    public static final int ERROR_BLACKLISTED = 2;
    public static final int ERROR_TIMETABLE = 3;
    public static final int ERROR_HOLIDAY = 4;
    public static final int ERROR_ANTIPASSBACK = 5;

    /**
     * Every constructor path sets this, so the getter never returns null.
     */
    private SVTMessage authResponseMessage;
    /**
     * These defaults stay when no rule is violated.
     */
    private String lastLogMessage = "Access granted";
    private int lastErrorCode = ERROR_NONE;
    /**
     * True once a violation with its blocking flag set is recorded; it then never goes back to
     * false, because later checks run only while it is false.
     */
    private boolean blocked = false;

    /**
     * Rules in order: blacklist, timetable, holiday, anti-passback. A violated rule whose blocking
     * flag is set blocks the access; otherwise the first violated rule is reported.
     */
    public AccessControllHandler(Worker worker, Terminal terminal, Boolean direction) {
        // Refused before any settings or database access, with no rule checks.
        if (worker == null) {
            lastErrorCode = ERROR_UNKNOWN_WORKER;
            lastLogMessage = "Unknown worker";
            authResponseMessage = SVTMessage.createAuthFailedMessage((byte) 0);
            return;
        }
        AccessControllDAO acDao = new AccessControllDAO();
        AccessControllSettings settings = null;
        try {
            // An SQL error is only logged; settings stays null and defaults replace it below.
            settings = acDao.getAccessControllSettings(worker.getWorkerGroupId(), terminal.getTerminalGroupId());
        } catch (SQLException ex) {
            Log.logToFile_error("Can't get access controll settings! Error: " + ex.getMessage());
        }
        if (settings == null) {
            settings = new AccessControllSettings();
        }

        // Always checked first, while blocked is still false.
        if (!new BlacklistDAO().validate(worker, terminal)) {
            violation(ERROR_BLACKLISTED, "Blacklisted", settings.isAccessControllBlocking());
        }
        // The in and out offsets widen the allowed times; what they mean is decided inside
        // hasTimeTable.
        if (!blocked && settings.isTimetableActive() && !acDao.hasTimeTable(worker, settings.getInOffset(), settings.getOutOffset())) {
            violation(ERROR_TIMETABLE, "Outside timetable", settings.isAccessControllBlocking());
        }
        if (!blocked && !settings.isHolidayAccessGranted() && worker.isOnHoliday()) {
            violation(ERROR_HOLIDAY, "On holiday", settings.isAccessControllBlocking());
        }
        if (!blocked && settings.isAntiPassbackActive()
                && acDao.getLastEventDirection(worker.getWorkerId(), terminal.getTerminalGroupId()) == (direction ? 1 : 0)) {
            violation(ERROR_ANTIPASSBACK, "Anti-passback: same direction twice", settings.isAntiPassbackBlocking());
        }

        // No violation sends the granted message; a blocking one sends the not-open reply; a
        // non-blocking one sends the open-with-violation reply.
        if (lastErrorCode == ERROR_NONE) {
            authResponseMessage = SVTMessage.createAuthOkMessage((byte) 0);
        } else if (blocked) {
            authResponseMessage = SVTMessage.createAuth_Blocked_NOTOpen_Message((byte) 0);
        } else {
            authResponseMessage = SVTMessage.createAuth_Blocked_Open_Message((byte) 0);
        }
    }

    /** Records a violated rule; a blocking one replaces an earlier non-blocking one. */
    private void violation(int errorCode, String message, Boolean blocking) {
        // The first violation is kept unless a blocking one follows: a non-blocking timetable
        // breach and then a blocking anti-passback breach leave code 5.
        if (lastErrorCode == ERROR_NONE || blocking) {
            lastErrorCode = errorCode;
            lastLogMessage = message;
        }
        blocked = blocking;
    }

    public SVTMessage getAuthResponseMessage() {
        return authResponseMessage;
    }

    public String getLastLogMessage() {
        return lastLogMessage;
    }

    public int getLastErrorCode() {
        return lastErrorCode;
    }
}
