/*
 * Hands out a connection for the settings found under a configuration prefix.
 */
package oracle.rat.tfa.tnt.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public interface iConnectionFactory {

    Connection getPooledConnection(Properties props, String configPrefix) throws SQLException;
}
