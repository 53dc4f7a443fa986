package svt.PassPro.helpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Writes log lines to the console and to log files in the application folder. The lines are
 * written by one single-threaded pool, so callers on any thread never wait for the disk.
 */
public class Log {

    private static final ExecutorService pool = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "LogWriter");
        t.setDaemon(true);
        return t;
    });

    private static String stamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
    }

    private static void write(String fileName, String line) {
        String text = stamp() + " " + line;
        try {
            pool.execute(() -> {
                try (PrintWriter out = new PrintWriter(new FileWriter(new File(Constants.ApplicationDirectoryPath, fileName), true))) {
                    out.println(text);
                } catch (IOException e) {
                    System.err.println(text);
                }
            });
        } catch (Exception e) {
            System.err.println(text);
        }
    }

    public static void logToFile_error(String message) {
        System.err.println(message);
        write("error.log", message);
    }

    public static void logToFile_notification(String message) {
        logToFile_notification(message, false);
    }

    public static void logToFile_notification(String message, boolean alsoToConsole) {
        if (alsoToConsole || Constants.isDebug) {
            System.out.println(message);
        }
        write("notification.log", message);
    }

    public static void logToConsole(String message) {
        System.out.println(message);
    }

    public static void logToConsole(String message, boolean withTime) {
        System.out.println(withTime ? stamp() + " " + message : message);
    }

    /**
     * Writes what is still queued and ends the pool; later lines go to the console only.
     */
    public static synchronized void stopPools() {
        pool.shutdown();
        try {
            pool.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
