// Stand-in for SQL Server and its JDBC driver, which can't run here: not Microsoft's code.
// It takes DatabaseName from a jdbc:sqlserver:// URL and hands on to the H2 database file of that
// name in the working directory, in H2's MSSQLServer mode. The server name is not used.
package com.microsoft.sqlserver.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class SQLServerDriver implements Driver {
    private static final String PREFIX = "jdbc:sqlserver://";

    static {
        try {
            DriverManager.registerDriver(new SQLServerDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String dbName = null;
        for (String part : url.substring(PREFIX.length()).split(";")) {
            String[] pair = part.split("=", 2);
            if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("DatabaseName")) {
                dbName = pair[1].trim();
            }
        }
        if (dbName == null || dbName.isEmpty()) {
            throw new SQLException("No DatabaseName in " + url);
        }
        return new org.h2.Driver().connect("jdbc:h2:./" + dbName + ";MODE=MSSQLServer", info);
    }

    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    /**
     * This always gives no properties, unlike Microsoft's driver, which describes its connection
     * properties.
     */
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
