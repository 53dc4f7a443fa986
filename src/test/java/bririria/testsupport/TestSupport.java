package bririria.testsupport;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.stream.Collectors;

import bririria.DataObjects.AccessCardsArray;
import bririria.DataObjects.FingerprintsArray;
import bririria.DataObjects.TerminalGroupsArray;
import bririria.DataObjects.TerminalsArray;
import bririria.DataObjects.WorkerGroupsArray;
import bririria.DataObjects.WorkersArray;
import bririria.Models.License;
import bririria.helpers.LicenseReader;
import bririria.server.BririRiaPROServer;
import bririria.server.ServerDataObjects;
import svt.PassPro.helpers.Constants;

/**
 * One test database (name from -Dtest.db, default bririria_test) loaded from schema.sql, and a
 * config.ini for it in a fresh application folder. Tests of the jobs behind the licence check put
 * a ServerDataObjects in place, loaded as reload_DataArrays loads it, with the licence modules
 * they need.
 */
public final class TestSupport {

    public static final String DB = System.getProperty("test.db", "bririria_test");
    public static final File APP_DIR;
    /** The project folder, where config.ini and schema.sql lie. */
    public static final String BASEDIR = System.getProperty("basedir", ".");

    static {
        try {
            APP_DIR = Files.createTempDirectory("bririria").toFile();
            Constants.ApplicationDirectoryPath = APP_DIR.getPath() + File.separator;
            Constants.configFileName = Constants.ApplicationDirectoryPath + "config.ini";
            String ini = new String(Files.readAllBytes(Paths.get(BASEDIR, "config.ini")), StandardCharsets.UTF_8)
                    .replace("local.db_name=bririria", "local.db_name=" + DB)
                    .replace("image_directory=images", "image_directory=" + APP_DIR.getPath() + File.separator + "images");
            Files.write(Paths.get(Constants.configFileName), ini.getBytes(StandardCharsets.UTF_8));
            new File(APP_DIR, "images").mkdirs();
            String schema = new String(Files.readAllBytes(Paths.get(BASEDIR, "schema.sql")), StandardCharsets.UTF_8)
                    .replaceAll("(?m)^--.*$", "")
                    .replace("CREATE DATABASE IF NOT EXISTS bririria;", "DROP DATABASE IF EXISTS " + DB + ";\nCREATE DATABASE " + DB + ";")
                    .replace("USE bririria;", "USE " + DB + ";");
            try (Connection c = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "");
                    Statement st = c.createStatement()) {
                for (String sql : schema.split(";\\s*\\n")) {
                    if (!sql.trim().isEmpty()) {
                        st.execute(sql);
                    }
                }
            }
        } catch (IOException | SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private TestSupport() {
    }

    /** Runs statements on the test database. */
    public static void sql(String... statements) throws SQLException {
        try (Connection c = connect(); Statement st = c.createStatement()) {
            for (String s : statements) {
                st.execute(s);
            }
        }
    }

    public static Connection connect() throws SQLException {
        return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + DB, "root", "");
    }

    /** Empties the given tables. */
    public static void clear(String... tables) throws SQLException {
        sql(java.util.Arrays.stream(tables).map(t -> "DELETE FROM " + t).toArray(String[]::new));
    }

    /**
     * Puts the in-memory licence in place with the given modules, test code only: the project
     * never makes one.
     */
    public static void license(int camera, int liveview, int randomControll) throws ReflectiveOperationException {
        LicenseReader reader = new LicenseReader(new ArrayList<>());
        Field f = LicenseReader.class.getDeclaredField("licenseObj");
        f.setAccessible(true);
        f.set(reader, new License("10", camera, liveview, randomControll));
        ServerDataObjects.license = reader;
    }

    /**
     * Puts a ServerDataObjects in place whose arrays are loaded from the database as
     * reload_DataArrays loads them, terminal threads and cameras included, licensed with the
     * given modules.
     */
    public static ServerDataObjects loadServerData(int camera, int liveview, int randomControll) throws ReflectiveOperationException {
        BririRiaPROServer.stopTerminalThreads();
        license(camera, liveview, randomControll);
        Constructor<ServerDataObjects> ctor = ServerDataObjects.class.getDeclaredConstructor();
        ctor.setAccessible(true);
        ServerDataObjects sdo = ctor.newInstance();
        Field instance = ServerDataObjects.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, sdo);
        ServerDataObjects.ethernetDevices = new ArrayList<>();
        sdo.AccessCards = new AccessCardsArray();
        sdo.Fingers = new FingerprintsArray();
        sdo.Workers = new WorkersArray();
        sdo.WorkerGroups = new WorkerGroupsArray();
        sdo.TerminalGroups = new TerminalGroupsArray();
        sdo.Terminals = new TerminalsArray();
        sdo.cameraWorker.reinitCameras((ArrayList<Integer>) sdo.Terminals.getAllTerminalObjects().stream()
                .map(t -> t.getTerminalId()).collect(Collectors.toList()));
        BririRiaPROServer.reinitTerminalThreads();
        if (ServerDataObjects.license.hasLicence_for_randomcontroll()) {
            sdo.reinit_Random_controll();
        }
        return sdo;
    }
}
