/*
 * Keeps one shared JDBC connection to a local SQLite file. getInstance builds and connects a new
 * helper with the default driver and url when no helper exists yet or its connection is null or
 * closed. Callers can therefore receive a different helper object after the old connection is
 * lost.
 */
package bririria.DataAccessLayer;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import svt.PassPro.helpers.Log;

public class SQLiteConnectionHelper {
    private String url;
    private String driver;

    private static SQLiteConnectionHelper instance = null;
    private Connection connection = null;

    public SQLiteConnectionHelper(){
        this.driver = "org.sqlite.JDBC";
        this.url = "jdbc:sqlite:local.db";
    }

    public SQLiteConnectionHelper(String driver, String url) {
        this.driver = driver;
        this.url = url;
    }

    /**
     * The null check runs first, so isConnectionValid is only called once an instance exists.
     * Helpers built with the two-argument constructor are never stored in this field.
     */
    public static SQLiteConnectionHelper getInstance(){
        if (instance == null || !isConnectionValid()){
            instance = new SQLiteConnectionHelper();
            instance.connect();
        }
        return instance;
    }

    public void connect(){
        try {
            Class.forName(driver);
            // Opens a new connection only when there is none, or the current one is closed or
            // fails isValid. Calling connect again otherwise keeps the existing connection.
            if (connection == null || connection.isClosed() || !connection.isValid(2000)){
                connection = DriverManager.getConnection(url);
            }

        } catch (SQLException | ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the connection but keeps the reference, so the next getInstance sees it closed and
     * creates a new helper.
     */
    public void disconnect(){
        try {
            connection.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public Connection getConnection() {
        return connection;
    }

    public void setConnection(Connection connection) {
        this.connection = connection;
    }

    /**
     * An SQLException during the check counts as invalid, which makes getInstance replace the
     * helper.
     */
    private static boolean isConnectionValid() {
        try {
            if (instance.getConnection() == null || instance.getConnection().isClosed()){
                return false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            Log.logToFile_error("SQLite Connection error.");
            return false;
        }
        return true;
    }
}
