/*
 * Answers every settings query by reading the key=value file named by Constants.configFileName
 * anew and falling back to a built-in default, so edits to the file count from the next call on.
 * Database keys carry a connection prefix, so getDbUser("central") reads central.db_user. set
 * rewrites the whole file from a fresh read plus the one changed key.
 */
package svt.PassPro.helpers;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Reads the settings of Constants.configFileName, a file of key=value lines, at each call.
 * Database settings are named by connection: local.db_user, central.db_url, ...
 */
public class SettingsFile {

    /**
     * A missing or unreadable file is reported on stderr and yields empty Properties, so every
     * getter then returns its default instead of failing.
     */
    private static Properties read() {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(Constants.configFileName)) {
            p.load(in);
        } catch (IOException e) {
            System.err.println("Can't read settings file " + Constants.configFileName + ": " + e.getMessage());
        }
        return p;
    }

    private static String get(String key, String fallback) {
        // The fallback is trimmed too; a key present with an empty value gives "" rather than the
        // default.
        return read().getProperty(key, fallback).trim();
    }

    public static synchronized void set(String key, String value) {
        Properties p = read();
        p.setProperty(key, value);
        try (OutputStream out = new FileOutputStream(Constants.configFileName)) {
            // store writes the keys back in no fixed order and drops the file's own comment lines;
            // synchronized only keeps two set calls apart, getters read without the lock.
            p.store(out, null);
        } catch (IOException e) {
            Log.logToFile_error("Can't write settings file: " + e.getMessage());
        }
    }

    public static String getDbUser(String connection) { return get(connection + ".db_user", "root"); }
    public static String getDbPassword(String connection) { return get(connection + ".db_password", ""); }
    public static String getDbPort(String connection) { return get(connection + ".db_port", "3306"); }
    public static String getDbName(String connection) { return get(connection + ".db_name", "bririria"); }
    private static String getDbHost(String connection) { return get(connection + ".db_host", "127.0.0.1"); }
    public static String getDbDriver(String connection) { return get(connection + ".db_driver", "org.mariadb.jdbc.Driver"); }

    public static String getDbUrl(String connection) {
        return get(connection + ".db_url", "jdbc:mariadb://" + getDbHost(connection) + ":" + getDbPort(connection) + "/" + getDbName(connection));
    }

    public static String getTimeZone() { return get("timezone", TimeZone.getDefault().getID()); }
    /**
     * parseBoolean gives true only for "true" in any letter case; "yes" or "1" give false.
     */
    public static boolean should_read_ip() { return Boolean.parseBoolean(get("read_ip", "false")); }
    public static String getServerName() { return get("server_name", "server"); }
    public static String getServerIp() { return get("server_ip", "127.0.0.1"); }
    public static String getServerPort() { return get("server_port", "8081"); }
    public static String getBasegroupId() { return get("basegroup_id", "0"); }
    public static String getLiveURL() { return get("live_url", ""); }
    public static boolean isAndroidNotificationSystemEnabled() { return Boolean.parseBoolean(get("android_notifications", "false")); }
    public static String getAndroidPushURL() { return get("android_push_url", ""); }
    public static String getImageDirectory() { return get("image_directory", Constants.ApplicationDirectoryPath + "images"); }
    public static String getCompanyIdentificationNumber() { return get("company_id", ""); }
}
