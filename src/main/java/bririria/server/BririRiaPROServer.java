/*
 * Boots and supervises the server process, either as a console program or as a Windows service
 * through the winrun4j base class. runApplication sets up paths and the time zone and reads
 * network data, then waits for a working database. After that it checks the schema, syncs events,
 * and starts the TCP communication server, the live view, alert and card sync threads and the
 * application modules. It then polls every 200 ms, restarting dead worker threads and the
 * listener, until the shutdown flag of the service base class is set. The terminal worker set is
 * held in a static field that ServerDataObjects rebuilds through reinitTerminalThreads.
 */
package bririria.server;

import ip_tester.Ip_tester;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collection;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.boris.winrun4j.AbstractService;
import org.boris.winrun4j.ServiceException;

import svt.PassPro.helpers.Constants;
import svt.PassPro.helpers.Log;
import svt.PassPro.helpers.SettingsFile;
import svt.PassPro.mysqlDataAccessLayer.DatabaseConnectionHelper;

import bririria.controllers.ApplicationModules;
import bririria.controllers.CommunicationServer;
import bririria.helpers.Syncronizer;

public class BririRiaPROServer  extends AbstractService {
    
    /**
     * Copied from Ip_tester once the network scan in runApplication has run; null before that.
     */
    private static String macAddress;
    /**
     * Null until ServerDataObjects first loads terminals; replaced as a whole on every terminal
     * reload.
     */
    private static TerminalWorkerThreads TerminalThreads = null;
    static final ResourceBundle rb = ResourceBundle.getBundle("version");
    private static String applicationDirectory;

    public static String getMacAddress() {
        return macAddress;
    }

    /**
     * Does nothing when no worker set has been created yet.
     */
    public static void stopTerminalThreads() {
        if (TerminalThreads != null) {
            TerminalThreads.stopThreads();
        }
    }

    /**
     * Both branches build a new worker set, whose constructor starts one thread per terminal at
     * once; the old set is stopped first only while it is still initialized, because stopThreads
     * clears that flag after joining. Terminals must already be loaded in the singleton.
     */
    public static void reinitTerminalThreads() {
        ServerDataObjects sdo = ServerDataObjects.getInstance();
        if (TerminalThreads != null && TerminalThreads.isInitialized()) {
            stopTerminalThreads();
            TerminalThreads = new TerminalWorkerThreads(sdo.Terminals);
        } else {
            TerminalThreads = new TerminalWorkerThreads(sdo.Terminals);
        }
    }

    /**
     * Reads the key from version.properties on the system class path and answers 0 when the key is
     * absent. Only if loading fails with an IOException does it fall back to the version resource
     * bundle, returning an empty string when the key is missing there too. For example, a file
     * without MINOR gives 0, so the version reads 1.11.0 followed by the build.
     */
    public static final String getRbTok(String propToken) {
        try {
            ClassLoader cl = ClassLoader.getSystemClassLoader();
            Properties p = new Properties();
            p.load(cl.getResourceAsStream("bririria/server/version.properties"));
            return p.getProperty(propToken, "0");
        } catch (IOException ex) {
            ex.printStackTrace();
            String msg = "";
            try {
                msg = rb.getString(propToken);
            } catch (MissingResourceException e) {
                System.err.println("Token ".concat(propToken).concat(" not in Propertyfile!"));
            }
            return msg;
        }
    }

    /**
     * Deletes only files ending in .tmp directly inside the application directory, not in
     * subfolders; applicationDirectory must be set first, as runApplication does. Any failure is
     * printed and ignored, so startup goes on.
     */
    private static void deleteTempFiles() {
        try {
            Collection<File> files = FileUtils.listFiles(new File(applicationDirectory), new String[]{"tmp"}, false);
            Log.logToConsole(files.size() + " temp file(s) will be deleted");
            files.stream().forEach(f -> FileUtils.deleteQuietly(f));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs mysqlcheck with check and auto-repair against the local database and saves its standard
     * output to db_check_result.txt in the working directory, replacing any earlier file.
     */
    private static void checkMySQLSchema() {
        Log.logToFile_notification("DB check started!");
        long start = System.currentTimeMillis();
        String cmd = "";
        // Prefers the mysqlcheck.exe in a xampp folder beside the working directory; otherwise the
        // bare command name is resolved through the system path.
        String mySQLPath = System.getProperty("user.dir") + File.separator + ".." + File.separator + "xampp" + File.separator + "mysql" + File.separator + "bin" + File.separator;
        if (new File(mySQLPath + "mysqlcheck.exe").exists()) {
            cmd = mySQLPath + "mysqlcheck.exe";
        } else {
            cmd = "mysqlcheck";
        }
        cmd += " --user=" + SettingsFile.getDbUser("local");
        cmd += " --password=" + SettingsFile.getDbPassword("local");
        cmd += " --port=" + SettingsFile.getDbPort("local");
        cmd += " --check --auto-repair " + SettingsFile.getDbName("local");
        Runtime rt = Runtime.getRuntime();
        try {
            Process checker = rt.exec(cmd);
            BufferedInputStream in = new BufferedInputStream(checker.getInputStream());
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(System.getProperty("user.dir") + File.separator + "db_check_result.txt", false));
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // The output is read first, so the tool never blocks on a full pipe. Then waits at
            // most one minute; a zero exit code is only checked when the process has finished.
            boolean finished = checker.waitFor(1, TimeUnit.MINUTES);
            if (finished && checker.exitValue() == 0) {
                System.out.println("DB check command success!");
            }
            out.close();
            in.close();
            checker.destroy();
            rt.freeMemory();
        } catch (IOException | InterruptedException ex) {
            Log.logToFile_error("NO database check utility found! Error:" + ex.getMessage());
        }
        Log.logToFile_notification("DB check finished in " + (System.currentTimeMillis() - start) + "ms");
    }
    
    public static void main(String[] args) {
        // Console entry point; runs the same startup as serviceMain.
        BririRiaPROServer sv = new BririRiaPROServer();
        sv.runApplication();
    }
    
    public void runApplication() {
        // Working directory plus a trailing separator; deleteTempFiles reads this later.
        applicationDirectory = System.getProperty("user.dir") + System.getProperty("file.separator");
        System.setProperty("http.maxRedirects", "100");
        // The config.ini path is set here, before any SettingsFile lookup below.
        Constants.configFileName = System.getProperty("user.dir") + System.getProperty("file.separator") + "config.ini";
        //Initialization
        TimeZone tz = Calendar.getInstance().getTimeZone();
        System.out.println("System timezone: " + tz.getID());
        // Replaces the JVM default time zone with the one from the settings, so later Calendar and
        // date work uses it; the zone before and after is printed.
        TimeZone.setDefault(TimeZone.getTimeZone(SettingsFile.getTimeZone()));
        tz = Calendar.getInstance().getTimeZone();
        System.out.println("New timezone: " + tz.getID());
        try {
            // Scans the network adapters; if that fails the process exits with status 2, since the
            // MAC and IP addresses read below come from this scan.
            Ip_tester.main(null);
        } catch (IOException ex) {
            Log.logToFile_error("Couldn't read ethernet devices!");
            System.exit(2);
        }
        // The detected IP is stored only when the settings ask for it and the scan reports
        // success.
        if (SettingsFile.should_read_ip() && Ip_tester.isIsOK()) {
            Ip_tester.saveIp();
        }
        macAddress = Ip_tester.macAddress;
        // The first two parts are fixed in code; MINOR and BUILD come from the properties file.
        String version = "1.11." + getRbTok("MINOR") + "." + getRbTok("BUILD");
        Log.logToConsole("BririRiaWEB server application version: " + version, true);
        Log.logToFile_notification("Application version " + version);
        Log.logToFile_notification("Application running from: " + System.getProperty("user.dir"));
        Log.logToFile_notification("Using ini file: " + Constants.configFileName);
        deleteTempFiles();
        // Retries until the database answers: a null, closed or invalid connection and an
        // SQLException each lead to a 30 second pause and a new attempt, so nothing below runs
        // without a database. The test connection is closed right after the check.
        for (;;) {
            try {
                Connection dbtest = DatabaseConnectionHelper.getInstance().getConnection();
                if (dbtest == null || dbtest.isClosed() || !dbtest.isValid(30000)) {
                    Log.logToFile_error("Can't connect to database!");
                    try {
                        Thread.sleep(30000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                    continue;
                } else {
                    Log.logToFile_notification("Database connection established!");
                    dbtest.close();
                    checkMySQLSchema();
                }
            } catch (SQLException ex) {
                Log.logToFile_error("MySQL connection error(" + ex.getErrorCode() + "):" + ex.getMessage());
                try {
                    Thread.sleep(30000);
                } catch (InterruptedException ex1) {
                    ex1.printStackTrace();
                }
                continue;                
            }
            Log.logToFile_notification("Starting sqlite sync!");
            // Runs on this thread before the server starts, so startup waits for the sync to
            // finish.
            Syncronizer.syncEvents();
            Log.logToConsole("Application path: " + Constants.ApplicationDirectoryPath);
            Log.logToFile_notification("Sqlite sync end!");
            Log.logToFile_notification("Starting local server!");
            Log.logToConsole("Application path: " + Constants.ApplicationDirectoryPath);
            /* Start web server */
            CommunicationServer webServer = new CommunicationServer(SettingsFile.getServerName(), SettingsFile.getServerIp(),
                    Integer.parseInt(SettingsFile.getServerPort()),
                    Integer.parseInt(SettingsFile.getBasegroupId()),
                    macAddress, version);
            // A failure to open the listener is only logged; the listener thread is still started
            // and, once it ends, the watchdog below restarts it.
            try {
                webServer.start_server();
            } catch (IOException ex) {
                Log.logToFile_error("Can't run webServer module: " + ex.getMessage());
            }

            Thread ws = new Thread(webServer);
            ws.setName("ListeningTCP");
            ws.start();
            
            Log.logToFile_notification("Local server started!");
            
            // If the singleton does not exist yet, this call blocks until a license is active and
            // loads all data, which also creates the terminal worker threads.
            ServerDataObjects sdo = ServerDataObjects.getInstance();
            sdo.setServerStartTime(System.currentTimeMillis());
            sdo.setServerVersion(version);
            sdo.setServerIPAddress(Ip_tester.ipAddress);
            
            // Each background thread is started here only when no earlier code has created it.
            if (ServerDataObjects.liveEventThread == null) {
                Log.logToFile_notification("Starting liveview thread!");
                ServerDataObjects.startLiveEventServer();
            }
            if (ServerDataObjects.alertThread == null) {
                Log.logToFile_notification("Starting alert thread!");
                ServerDataObjects.startNotificationServer();
            }
            if (ServerDataObjects.sThread == null) {
                Log.logToFile_notification("Starting access card sync thread!");
                ServerDataObjects.start_terminal_sync();
            }
            //Start threads for modules
            ApplicationModules modules = new ApplicationModules();
            modules.startModules();
            Log.logToFile_notification("Application initialization finished!");
            // Watchdog loop, polling every 200 ms: dead live view and alert threads are replaced,
            // terminal threads are checked, and a terminated listener is stopped, reopened and run
            // on a new thread. A Thread object cannot be started twice, so each revival creates a
            // new one around the same Runnable.
            while (!shutdown) {
                if (ServerDataObjects.liveEventThread != null && !ServerDataObjects.liveEventThread.isAlive()) {
                    ServerDataObjects.liveEventThread = null;
                    ServerDataObjects.startLiveEventServer();
                }
                if (ServerDataObjects.alertThread != null && !ServerDataObjects.alertThread.isAlive()) {
                    ServerDataObjects.alertThread = null;
                    ServerDataObjects.startNotificationServer();
                }
                if (TerminalThreads != null) {
                    TerminalThreads.checkThreads();
                }
                try {
                    if (null != ws && ws.getState() == Thread.State.TERMINATED) {
                        webServer.stopListening();
                        webServer.start_server();
                        ws = new Thread(webServer);
                        ws.setName("ListeningTCP");
                        ws.start();
                    }
                } catch (IOException ex) {
                    Log.logToFile_error("Can't run webServer module: " + ex.getMessage());
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            // On shutdown the terminal threads are joined and the process ends here with status 1
            // rather than returning.
            stopTerminalThreads();
            System.exit(1);
            break;
        }
    }    

    @Override
    public int serviceMain(String[] strings) throws ServiceException {
        runApplication();
        return 0;
    }
}
