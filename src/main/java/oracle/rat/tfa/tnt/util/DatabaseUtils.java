/*
 * Builds a DataSource from the settings under a prefix; every connection it hands out is a fresh
 * DriverManager connection with auto-commit turned off, wrapped in a proxy. The proxy passes every
 * call to the real connection but commits pending work just before close.
 * getConnectionPooledIfPossible asks such a data source for one connection.
 */
package oracle.rat.tfa.tnt.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.AbstractDataSource;

import tnt.base.BaseUtil;

/**
 * Connections to the database the settings name under a prefix: &lt;prefix&gt;.url, .username
 * and .credentials (stored encoded, as for the LDAP connections). Connections do not commit each
 * statement; as with the database the DAOs were written for, a connection closed
 * with work pending commits it.
 */
public class DatabaseUtils {

  /**
   * The url is required and checked when the data source is built, not when it connects; a missing
   * username becomes "" and missing credentials give an empty password.
   */
  public static DataSource getDataSource(final Properties props, final String prefix) throws SQLException {
    final String url = props.getProperty(prefix + ".url");
    if (url == null) {
      throw new SQLException("Missing property " + prefix + ".url");
    }
    final String user = props.getProperty(prefix + ".username", "");
    final String credentials = props.getProperty(prefix + ".credentials");
    return new AbstractDataSource() {
      public Connection getConnection() throws SQLException {
        // The stored credentials are decoded by BaseUtil.fromBase at each connect, not once when
        // the data source is built.
        return connect(url, user, credentials == null ? "" : BaseUtil.fromBase(credentials));
      }

      // A username and password given here are passed as they are, with no decoding.
      public Connection getConnection(String username, String password) throws SQLException {
        return connect(url, username, password);
      }
    };
  }

  public static Connection getConnectionPooledIfPossible(Properties props, String prefix) throws SQLException {
    return getDataSource(props, prefix).getConnection();
  }

  private static Connection connect(String url, String user, String password) throws SQLException {
    final Connection connection = DriverManager.getConnection(url, user, password);
    connection.setAutoCommit(false);
    return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] {Connection.class},
        new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            try {
              // The commit runs only when close is called on a still-open connection whose
              // auto-commit is off; a SQLException from the commit or the close reaches the caller
              // of close, where DefaultStatsRecorder.finish reports it.
              if (method.getName().equals("close") && !connection.isClosed() && !connection.getAutoCommit()) {
                connection.commit();
              }
              return method.invoke(connection, args);
            } catch (InvocationTargetException e) {
              throw e.getCause();
            }
          }
        });
  }
}
