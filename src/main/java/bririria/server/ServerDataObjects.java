/*
 * Process-wide singleton holding the in-memory copies of terminals, terminal groups, workers,
 * worker groups, access cards and fingerprints, plus the static processors and threads for live
 * view, alerts, and card and fingerprint sync. The first getInstance call reads the company number
 * and MAC addresses, waits for an active license and loads every array. reload_DataArrays repeats
 * the load on demand, stopping and restarting the terminal worker threads in BririRiaPROServer
 * when terminals are reloaded. Static start methods launch or revive the background threads.
 */
package bririria.server;

import hardware.controller.DeviceInfo;
import hardware.models.EthernetDevice;

import java.util.ArrayList;
import java.util.stream.Collectors;

import svt.PassPro.helpers.Log;
import svt.PassPro.helpers.SettingsFile;

import bririria.DataObjects.AccessCardsArray;
import bririria.DataObjects.FingerprintsArray;
import bririria.DataObjects.TerminalGroupsArray;
import bririria.DataObjects.TerminalsArray;
import bririria.DataObjects.WorkerGroupsArray;
import bririria.DataObjects.WorkersArray;
import bririria.Models.Terminal;
import bririria.controllers.AlertsProcessor;
import bririria.controllers.CameraCapture;
import bririria.controllers.FP_SyncronizerThread;
import bririria.controllers.LiveViewProcessor;
import bririria.controllers.SyncronizerThread;
import bririria.helpers.LicenseReader;
import bririria.messages.AlertObject;

public class ServerDataObjects {
    
    /**
     * Instance arrays are replaced with fresh objects on each reload; none is set until the first
     * load finishes.
     */
    public TerminalsArray Terminals = null;
    public TerminalGroupsArray TerminalGroups = null;
    public WorkersArray Workers = null;
    public WorkerGroupsArray WorkerGroups = null;
    public AccessCardsArray AccessCards = null;
    public FingerprintsArray Fingers = null;
    public CameraCapture cameraWorker = null;
    public static String companyIdentificationNumber = "";
    /**
     * Shared Runnables: each restart wraps the same processor object in a new Thread, so its state
     * carries across restarts.
     */
    public static LiveViewProcessor liveEvents = new LiveViewProcessor();
    public static AlertsProcessor alerts = new AlertsProcessor();
    public static Thread liveEventThread, alertThread;
    public static ArrayList<EthernetDevice> ethernetDevices;
    public static LicenseReader license;
    /**
     * Like the processors above, these Runnables outlive their threads; start_terminal_sync and
     * start_fp_terminal_sync reuse them.
     */
    private static final SyncronizerThread syncT = new SyncronizerThread();
    private static final FP_SyncronizerThread fp_syncT = new FP_SyncronizerThread();
    public static Thread sThread = null, fp_sThread = null;
    private long serverStartTime = 0L;
    public AlertObject lastAlert = null;
    private static ServerDataObjects instance = null;
    private String serverVersion;
    private String serverIpAddress;

    /**
     * The server IP starts as the configured value and is replaced by the detected address once
     * startup calls setServerIPAddress.
     */
    private ServerDataObjects() {

        Log.logToFile_notification("Init application data!");
        this.serverIpAddress = SettingsFile.getServerIp();
        cameraWorker = new CameraCapture();
    }

    public static ServerDataObjects getInstance() {

        if (instance == null) {

            // The instance is stored before loading, so nested getInstance calls made during the
            // load, from reinitTerminalThreads and start_terminal_sync, return this object instead
            // of building another. MAC addresses are read first because the license reader is
            // built from them.
            instance = new ServerDataObjects();
            instance.reloadMacAddresses();
            instance.reload_DataArrays(true);
           
        }
        return instance;
    }
    
    /**
     * Polls once per second, building a new LicenseReader each time, until the license is active;
     * license must already be set.
     */
    private void check_license() {
         while (!ServerDataObjects.license.is_license_active()) {
                ServerDataObjects.license =  new LicenseReader(ethernetDevices);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
    }

    /**
     * Blocks, with no time limit, until the license is active, then rebuilds the data arrays.
     * reloadTerminals must not be null, since it is unboxed; when false, terminals, their groups,
     * cameras and terminal threads are kept and only workers, worker groups, cards and
     * fingerprints are reloaded.
     */
    public void reload_DataArrays(Boolean reloadTerminals) {

        license = new LicenseReader(ethernetDevices);
        while (!ServerDataObjects.license.is_license_active()) {
            ServerDataObjects.license =  new LicenseReader(ethernetDevices);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        // Terminals is null only before the first load, so clearing is skipped then; terminal
        // threads are stopped and given one more second before their data is cleared.
        if (this.Terminals != null) {
            if (reloadTerminals) {
                Log.logToConsole("Server data objects and terminals reloading started!");
                BririRiaPROServer.stopTerminalThreads();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                this.Terminals.clear();
                this.TerminalGroups.clear();
            }
            this.AccessCards.clear();
            this.Fingers.clear();
            this.Workers.clear();
            this.WorkerGroups.clear();
        }

        // Each array loads itself in its constructor; the load time of each is logged in
        // milliseconds.
        long start = System.currentTimeMillis();
        this.AccessCards = new AccessCardsArray();
        Log.logToFile_notification("Cards loaded in: " + (System.currentTimeMillis() - start) + " ms");

        start = System.currentTimeMillis();
        this.Fingers = new FingerprintsArray();
        Log.logToFile_notification("Fingers loaded in: " + (System.currentTimeMillis() - start) + " ms");

        start = System.currentTimeMillis();
        this.Workers = new WorkersArray();
        Log.logToFile_notification("Workers loaded in: " + (System.currentTimeMillis() - start) + " ms");

        start = System.currentTimeMillis();
        this.WorkerGroups = new WorkerGroupsArray();
        Log.logToFile_notification("WGroups loaded in: " + (System.currentTimeMillis() - start) + " ms");

        if (reloadTerminals) {
            start = System.currentTimeMillis();
            this.TerminalGroups = new TerminalGroupsArray();
            Log.logToFile_notification("TGroups loaded in: " + (System.currentTimeMillis() - start) + " ms");

            this.Terminals = new TerminalsArray();
            Log.logToFile_notification("Terminals loaded: " + this.Terminals.getTerminalCount());
            Log.logToFile_notification("Terminal groups loaded: " + this.TerminalGroups.getTerminalGroupsCount());
            // Cameras are reinitialized with the ids of all freshly loaded terminals.
            cameraWorker.reinitCameras(this.Terminals.getAllTerminalObjects().stream().map(t -> t.getTerminalId()).collect(Collectors.toList()));
            // The card sync thread starts only when the terminals ask for card upload and no sync
            // thread is alive.
            if (this.Terminals.shouldCardUploadStart() && (sThread == null || !sThread.isAlive())) {
                start_terminal_sync();
            }
        }
        Log.logToFile_notification("Workers loaded: " + this.Workers.getWorkerCount());
        Log.logToFile_notification("Worker groups loaded: " + this.WorkerGroups.getWorkerGroupsCount());
        Log.logToFile_notification("Access cards loaded: " + this.AccessCards.getAccessCardCount());
        Log.logToFile_notification("Fingerprints loaded: " + this.Fingers.getFingerpintCount());
        // Terminal threads are rebuilt last, after every array is loaded.
        if (reloadTerminals) {
            BririRiaPROServer.reinitTerminalThreads();
        }
        // Random control is reinitialized on worker groups only when the license includes it.
        if (ServerDataObjects.license.hasLicence_for_randomcontroll()) {
            this.reinit_Random_controll();
        }
    }

    public static void startLiveEventServer() {
        liveEventThread = new Thread(liveEvents);
        liveEventThread.setName("LiveStreamThread");
        liveEventThread.start();
    }

    public static void startNotificationServer() {
        alertThread = new Thread(alerts);
        alertThread.setName("AlertSender");
        alertThread.start();
    }
    
    /**
     * Does nothing unless the terminals ask for card upload. A missing or finished thread is
     * replaced by a new Thread on the same Runnable, a created but unstarted one is started, and a
     * live one is left alone. The getInstance call here can trigger the full first load.
     */
    public static void start_terminal_sync() {
        if (getInstance().Terminals.shouldCardUploadStart()) {
            if (ServerDataObjects.sThread == null) {
                ServerDataObjects.sThread = new Thread(syncT);
                ServerDataObjects.sThread.setName("TerminalSyncronizer");
                ServerDataObjects.sThread.start();
                Log.logToConsole("Syncronizer thread running");
            } else if (ServerDataObjects.sThread.getState() == Thread.State.TERMINATED) {
                ServerDataObjects.sThread = new Thread(syncT);
                ServerDataObjects.sThread.setName("TerminalSyncronizer");
                ServerDataObjects.sThread.start();
            } else if (ServerDataObjects.sThread.getState() == Thread.State.NEW) {
                ServerDataObjects.sThread.start();
            }
        }
    }

    public void reinit_Random_controll() {
        this.WorkerGroups.reinit_random_controll();
    }

    /**
     * Same thread handling as start_terminal_sync, but without the card upload condition.
     */
    public void start_fp_terminal_sync() {
        if (ServerDataObjects.fp_sThread == null) {
            ServerDataObjects.fp_sThread = new Thread(fp_syncT);
            ServerDataObjects.fp_sThread.setName("Terminal_FP_Syncronizer");
            ServerDataObjects.fp_sThread.start();
        } else if (ServerDataObjects.fp_sThread.getState() == Thread.State.TERMINATED) {
            ServerDataObjects.fp_sThread = new Thread(fp_syncT);
            ServerDataObjects.fp_sThread.setName("Terminal_FP_Syncronizer");
            ServerDataObjects.fp_sThread.start();
        } else if (ServerDataObjects.fp_sThread.getState() == Thread.State.NEW) {
            ServerDataObjects.fp_sThread.start();
        }
    }

    /**
     * True only when the working directory is exactly this path.
     */
    public static Boolean isRunningOnRaspberry() {
        return System.getProperty("user.dir").equals("/home/pi/ServerApp");
    }

    public long getServerStartTime() {
        return serverStartTime;
    }

    public void setServerStartTime(long serverStartTime) {
        this.serverStartTime = serverStartTime;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(String version) {
        this.serverVersion = version;
    }

    /**
     * Also refreshes the static company number, read from the settings.
     */
    private void reloadMacAddresses() {
        companyIdentificationNumber = SettingsFile.getCompanyIdentificationNumber();
        ethernetDevices = new DeviceInfo().getAllMacAddresses();
    }

    public String getCompanyIdentificationNumber() {
        return companyIdentificationNumber;
    }

    /**
     * Package-private; BririRiaPROServer calls it with the address found by the network scan.
     */
    void setServerIPAddress(String ipAddress) {
        this.serverIpAddress = ipAddress;
    }

    public String getServerIpAddress() {
        return serverIpAddress;
    }
}
