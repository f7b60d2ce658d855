package oracle.rat.tfa.tnt.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Acts as a wrapper for the DatabaseUtils method call.
 */
public class ConnectionFactory implements iConnectionFactory {

    /**
     * Delegates to DatabaseUtils, so callers that depend on iConnectionFactory can be given
     * another implementation without touching the static call.
     */
    @Override
    public Connection getPooledConnection(Properties props, String configPrefix) throws SQLException {
        return DatabaseUtils.getConnectionPooledIfPossible(props, configPrefix);
    }

}
