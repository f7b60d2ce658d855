/*
 * Starts the local backends the examples use and writes the settings that DatabaseUtils and
 * LDAPConnection read into the given Properties, under a caller-chosen prefix. database sets the
 * URL and user itself, so it must run before anything asks for the data source under that prefix.
 * directory returns the running server, which the caller must shut down.
 */
package oracle.rat.tfa.tnt.examples;

import java.net.InetAddress;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Base64;
import java.util.Properties;

import oracle.rat.tfa.tnt.util.DatabaseUtils;

import org.apache.commons.dbutils.DbUtils;
import org.apache.commons.io.IOUtils;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

/**
 * The stand-ins the examples run against, in their own process: an in-memory HSQLDB database in
 * the other database's syntax mode, loaded with SQL files from the class path, and UnboundID's
 * in-memory directory on loopback, loaded from an LDIF file, with schema checking off. Each sets
 * the settings, under a prefix, that point the code at it.
 */
public class StandIns {

  public static void database(Properties props, String prefix, String name, String[] sqlFiles) throws Exception {
    // In-memory HSQLDB databases with different names are separate, so the name keeps each
    // example's data apart within one JVM.
    props.setProperty(prefix + ".url", "jdbc:hsqldb:mem:" + name + ";sql.syntax_ora=true");
    props.setProperty(prefix + ".username", "SA");
    Connection conn = DatabaseUtils.getDataSource(props, prefix).getConnection();
    Statement statement = conn.createStatement();
    try {
      for (int i = 0; i < sqlFiles.length; i++) {
        // The script is split at every semicolon, so scripts may use semicolons only to end
        // statements; blank pieces, such as the one after the final semicolon, are skipped below.
        String[] statements = IOUtils.toString(StandIns.class.getResourceAsStream("/" + sqlFiles[i]), "UTF-8").split(";");
        for (int j = 0; j < statements.length; j++) {
          if (statements[j].trim().length() > 0) {
            statement.execute(statements[j]);
          }
        }
      }
    } finally {
      // Runs whether or not a script fails, so the connection is closed and the script's exception
      // still propagates.
      DbUtils.closeQuietly(statement);
      conn.close();
    }
  }

  public static InMemoryDirectoryServer directory(Properties props, String prefix, String ldifFile) throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    // A null schema turns schema checking off, so the LDIF entries may use any object classes and
    // attributes.
    config.setSchema(null);
    config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
    // Port 0 lets the system choose a free port, read back with getListenPort once the server is
    // listening.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("loopback", InetAddress.getLoopbackAddress(), 0, null));
    InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
    server.importFromLDIF(true, new LDIFReader(StandIns.class.getResourceAsStream("/" + ldifFile)));
    server.startListening();
    // Built only after startListening, because the port is known only then.
    props.setProperty(prefix + ".url", "ldap://" + InetAddress.getLoopbackAddress().getHostName() + ":" + server.getListenPort());
    props.setProperty(prefix + ".principal", "cn=Directory Manager");
    // The credentials setting holds the Base64 encoding of the password registered above, not the
    // password itself.
    props.setProperty(prefix + ".credentials", Base64.getEncoder().encodeToString("secret".getBytes("UTF-8")));
    return server;
  }
}
