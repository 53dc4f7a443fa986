package svt.PassPro.mysqlDataAccessLayer;

import java.sql.Connection;

import org.javalite.activejdbc.Base;

public class ActiveConnectionHandler {

    /** Makes the given connection ActiveJDBC's default connection on this thread. */
    public static void openLocalDB(Connection connection) {
        Base.attach(connection);
    }
}
