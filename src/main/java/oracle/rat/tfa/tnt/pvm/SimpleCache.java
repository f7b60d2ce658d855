/*
 * Holds each loaded cache as a HashMap in one map keyed by cache name, and loading a name again
 * replaces its earlier map. The load methods and getCache are synchronized on the instance, so a
 * lookup waits until any load in progress has finished. getCache returns the stored map itself,
 * not a copy.
 */
package oracle.rat.tfa.tnt.pvm;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import oracle.rat.tfa.tnt.ldap.DefaultSearchProvider;
import oracle.rat.tfa.tnt.ldap.LDAPConnection;
import oracle.rat.tfa.tnt.ldap.SearchProvider;
import oracle.rat.tfa.tnt.util.DatabaseUtils;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Named caches of key to value, loaded once per batch run and shared by its tasks (registered as
 * "batchcache"). The settings name them:
 * <ul>
 * <li>simplecache.db.names: caches read by the query simplecache.db.&lt;name&gt;.query on the database
 * of the prefix simplecache.db.prefix; the first column is the key, the second the value, and the
 * one parameter is the previous run's id.</li>
 * <li>simplecache.ldap.names: caches of the entries under simplecache.ldap.&lt;name&gt;.base that
 * match .filter, keyed by the first value of the attribute .key, holding the first value of .value,
 * read on the connection of the prefix simplecache.ldap.prefix.</li>
 * </ul>
 */
public class SimpleCache
{
  private HashMap caches = new HashMap();
  private SearchProvider searchProvider = new DefaultSearchProvider();

  public synchronized void loadDBCache(Properties props, long previousRunID) throws SQLException
  {
    // Names may be separated by commas, spaces or both, because every character of ", " is a
    // separator: "users, groups" gives two names. With no names set, the data source is never
    // opened.
    String[] names = StringUtils.split(props.getProperty("simplecache.db.names", ""), ", ");
    if (names.length == 0)
    {
      return;
    }
    JdbcTemplate template = new JdbcTemplate(DatabaseUtils.getDataSource(props, props.getProperty("simplecache.db.prefix")));
    for (int i = 0; i < names.length; i++)
    {
      // The map is final so the row handler below can fill it, and a fresh map for each name keeps
      // the caches apart.
      final HashMap cache = new HashMap();
      // Each name's query runs with the previous run id bound as a Long to its one parameter.
      template.query(props.getProperty("simplecache.db." + names[i] + ".query"), new Object[] { new Long(previousRunID) },
        new RowCallbackHandler()
        {
          public void processRow(ResultSet rs) throws SQLException
          {
            // A key seen twice keeps the value from its last row.
            cache.put(rs.getString(1), rs.getString(2));
          }
        });
      // A cache is stored only after its query has finished. If a later query fails, the caches
      // stored before it stay loaded.
      caches.put(names[i], cache);
    }
  }

  public synchronized void loadLdapCache(Properties props) throws NamingException
  {
    String[] names = StringUtils.split(props.getProperty("simplecache.ldap.names", ""), ", ");
    if (names.length == 0)
    {
      return;
    }
    // One connection serves every named search and is closed in the finally below, whatever the
    // outcome.
    LDAPConnection connection = LDAPConnection.getOpenConnection(props.getProperty("simplecache.ldap.prefix"), props);
    try
    {
      for (int i = 0; i < names.length; i++)
      {
        String prefix = "simplecache.ldap." + names[i];
        String key = props.getProperty(prefix + ".key");
        String value = props.getProperty(prefix + ".value");
        HashMap cache = new HashMap();
        NamingEnumeration results = searchProvider.search(connection, props.getProperty(prefix + ".base"),
          props.getProperty(prefix + ".filter"), SearchControls.SUBTREE_SCOPE, 0, 0, new String[] { key, value });
        try
        {
          while (results.hasMore())
          {
            Attributes attributes = ((SearchResult) results.next()).getAttributes();
            // Entries lacking either attribute are skipped. Only the first value of a multi-valued
            // attribute is used, and a later entry with the same key overwrites an earlier one.
            if (attributes.get(key) != null && attributes.get(value) != null)
            {
              cache.put(first(attributes.get(key)), first(attributes.get(value)));
            }
          }
        }
        finally
        {
          // Closes the search results even when reading them fails, before the connection itself
          // is closed.
          searchProvider.close(results);
        }
        caches.put(names[i], cache);
      }
    }
    finally
    {
      LDAPConnection.closeAllConnections(new LDAPConnection[] { connection });
    }
  }

  private static String first(Attribute attribute) throws NamingException
  {
    return String.valueOf(attribute.get());
  }

  /**
   * @return the cache, or null when no cache of that name was loaded
   */
  public synchronized HashMap getCache(String name)
  {
    return (HashMap) caches.get(name);
  }
}
