/*
 * Static helpers that report server health: roots low on disk space, uptime, today's event,
 * blocked-event and failed-event counts, the last alert, license state, online terminals and the
 * server version. Most of them read the shared ServerDataObjects singleton or query a DAO, and
 * nothing is cached between calls.
 */
package bririria.controllers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import bririria.DataAccessLayer.BlockedEventDAO;
import bririria.DataAccessLayer.EventDAO;
import bririria.DataAccessLayer.FailedEventDAO;
import bririria.Models.Terminal;
import bririria.messages.AlertObject;
import bririria.server.ServerDataObjects;

public class ServerStatusChecker {

    /**
     * Lists roots whose usable space is at most 10% of their total space, computed as a percentage
     * by multiplying by 100 before dividing. For example, 5 GB usable of 100 GB gives 500/100 = 5,
     * so the root is listed. A root with 0 total space gives NaN or infinity and is never listed.
     */
    public static ArrayList<String> getAvailableSpace() {
        ArrayList<String> paths = new ArrayList<String>();
        File[] roots = File.listRoots();
        for (File root : roots) {
            long usableTimes100 = 100 * root.getUsableSpace();

            if (((double) usableTimes100 / root.getTotalSpace()) <= 10) {
                paths.add(root.toString());
            }
        }
        return paths;
    }

    /**
     * Milliseconds since the start time recorded in ServerDataObjects.
     */
    public static long getServerUptime() {
        return System.currentTimeMillis() - ServerDataObjects.getInstance().getServerStartTime();
    }

    /**
     * Passes today's date as yyyy-MM-dd, in the JVM's default time zone, to the DAO count. The two
     * methods below do the same.
     */
    public static int getEventCountForToday() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        EventDAO eventDAO = new EventDAO();
        return eventDAO.getEventCountAfter(simpleDateFormat.format(date));
    }

    public static int getBlockedEventCountForToday() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        BlockedEventDAO blockedEventDAO = new BlockedEventDAO();
        return blockedEventDAO.getBlockedEventCountAfter(simpleDateFormat.format(date));
    }

    public static int getFailedEventCountForToday() {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        FailedEventDAO failedEventDAO = new FailedEventDAO();
        return failedEventDAO.getFailedEventCountAfter(simpleDateFormat.format(date));
    }

    public static AlertObject getLastAlert() {
        return ServerDataObjects.getInstance().lastAlert;
    }

    /**
     * Returns 0 when the terminal registry has not been loaded yet. Otherwise it counts terminals
     * whose TCP connection is currently up.
     */
    public static int getOnlineTerminalCount() {
        int resultCount = 0;
        if (ServerDataObjects.getInstance().Terminals == null) {
            return 0;
        } else {
            for (Terminal terminal : ServerDataObjects.getInstance().Terminals.getAllTerminalObjects()) {
                if (terminal.isTCPConnected()) {
                    resultCount++;
                }
            }
        }
        return resultCount;
    }

    public static boolean isLicenseActive() {
        return ServerDataObjects.license.is_license_active();
    }

    /**
     * Returns an empty string when the terminal registry has not been loaded yet.
     */
    public static String getOnlineTerminals() {
        if (ServerDataObjects.getInstance().Terminals == null) {
            return "";
        }
        return ServerDataObjects.getInstance().Terminals.getOnlineTerminals();
    }

    public static String getServerVersion() {
        return ServerDataObjects.getInstance().getServerVersion();
    }
}
