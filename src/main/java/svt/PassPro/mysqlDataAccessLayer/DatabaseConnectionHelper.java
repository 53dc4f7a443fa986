package svt.PassPro.mysqlDataAccessLayer;

import java.sql.Connection;
import java.sql.SQLException;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import svt.PassPro.helpers.SettingsFile;

/**
 * Hands out pooled connections to the "local" database; each caller closes its own, which returns
 * it to the pool with its auto-commit reset.
 */
public class DatabaseConnectionHelper {

    private static DatabaseConnectionHelper instance;
    private final HikariDataSource dataSource;

    private DatabaseConnectionHelper() {
        HikariConfig config = new HikariConfig();
        config.setDriverClassName(SettingsFile.getDbDriver("local"));
        config.setJdbcUrl(SettingsFile.getDbUrl("local"));
        config.setUsername(SettingsFile.getDbUser("local"));
        config.setPassword(SettingsFile.getDbPassword("local"));
        config.setMaximumPoolSize(20);
        config.setConnectionTimeout(5000);
        // The pool starts even while the database is down and connects once it is up.
        config.setInitializationFailTimeout(-1);
        dataSource = new HikariDataSource(config);
    }

    public static synchronized DatabaseConnectionHelper getInstance() {
        if (instance == null) {
            instance = new DatabaseConnectionHelper();
        }
        return instance;
    }

    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }
}
