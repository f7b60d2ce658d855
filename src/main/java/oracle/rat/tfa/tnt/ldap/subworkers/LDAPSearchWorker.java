/*
 * Runs one LDAP search on every configured connection and passes each result to a sub-worker
 * loaded by class name. init reads the configuration file name from the "-c" argument, builds the
 * connections, then creates and initialises the sub-worker. work opens each connection in turn and
 * streams its results. finish lets the sub-worker finish, waits for a BatchVerifier's pool, closes
 * every connection and reports how many entries were found.
 */
package oracle.rat.tfa.tnt.ldap.subworkers;

import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Properties;

import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import oracle.rat.tfa.tnt.LabelledText;
import oracle.rat.tfa.tnt.Worker;
import oracle.rat.tfa.tnt.ldap.DefaultSearchProvider;
import oracle.rat.tfa.tnt.ldap.LDAPConnection;
import oracle.rat.tfa.tnt.ldap.LDAPSearchSubWorker;
import oracle.rat.tfa.tnt.ldap.SearchProvider;
import oracle.rat.tfa.tnt.util.MiscUtils;

/**
 * The tnt Worker of an LDAP search (&lt;search&gt;.worker): searches each connection of the
 * configuration (ldap.&lt;n&gt;.url, .principal, .credentials, .desc) under ldap.base with ldap.filter
 * (ldap.scope: sub, one or obj; sub when absent) and hands each result to the sub-worker that
 * ldap.subworker names. After the sub-worker's finish it waits until a BatchVerifier's tasks are done.
 */
public class LDAPSearchWorker implements Worker
{
  public static final String SUBWORKER_PROPNAME = "ldap.subworker";

  private Properties props;
  private ArrayList reportItems;
  private LDAPConnection[] connections;
  private LDAPSearchSubWorker subWorker;
  private SearchProvider searchProvider = new DefaultSearchProvider();
  /**
   * Total over all connections.
   */
  private int found = 0;

  public void init(PrintStream out, PrintStream err, String[] args, Properties props, ArrayList reportItems,
      boolean caseSensitive) throws Exception
  {
    this.props = props;
    this.reportItems = reportItems;
    String configFile = "";
    // Stops one short of the end, so "-c" always has a value after it; the last "-c" wins, and
    // without one the name stays empty.
    for (int i = 0; i + 1 < args.length; i++)
    {
      if ("-c".equals(args[i]))
      {
        configFile = args[i + 1];
      }
    }
    connections = LDAPConnection.getConnections(props, configFile);
    String className = props.getProperty(SUBWORKER_PROPNAME);
    if (className == null)
    {
      throw new IllegalArgumentException("Error! Property " + SUBWORKER_PROPNAME + " is not set in " + configFile);
    }
    subWorker = (LDAPSearchSubWorker) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
    // init's caseSensitive flag is handed on as the sub-worker's gather argument.
    subWorker.init(out, err, args, props, reportItems, caseSensitive);
  }

  public void work() throws Exception
  {
    String base = props.getProperty("ldap.base");
    int scope = MiscUtils.getScopeInteger(props.getProperty("ldap.scope"), SearchControls.SUBTREE_SCOPE);
    for (int i = 0; i < connections.length; i++)
    {
      // Opened just before its search, which has no count or time limit and asks for all
      // attributes.
      connections[i].open();
      NamingEnumeration results = searchProvider.search(connections[i], base, props.getProperty("ldap.filter"), scope, 0, 0, null);
      try
      {
        while (results.hasMore())
        {
          subWorker.work(connections[i], (SearchResult) results.next(), base);
          // Counted only after work returns; an exception from the sub-worker ends the search and
          // leaves the result uncounted.
          found++;
        }
      }
      finally
      {
        // Closed even when the sub-worker throws.
        searchProvider.close(results);
      }
    }
  }

  public void finish() throws Exception
  {
    try
    {
      subWorker.finish();
      if (subWorker instanceof BatchVerifier)
      {
        PooledExecutor pool = ((BatchVerifier) subWorker).getPool();
        // Lets tasks already queued run to the end, and the await blocks until they have, so
        // connections are not closed under running verifications.
        pool.shutdownAfterProcessingCurrentlyQueuedTasks();
        pool.awaitTerminationAfterShutdown();
      }
    }
    finally
    {
      // Connections are closed even when finish or the wait throws, but in that case the count is
      // not reported.
      LDAPConnection.closeAllConnections(connections);
    }
    reportItems.add(new LabelledText("entries found", Integer.toString(found)));
  }
}
