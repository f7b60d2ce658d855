/*
 * For one token, runs every configured search on the first connection and resolves each search's
 * entry rule in the rule set. Every matching entry is loaded through the entry provider and
 * verifies itself, and everything is gathered in one Results. The setters must supply searches,
 * rule set, connections and settings before verify; with persistence on, the data source and the
 * run and task ids are needed too. The Verifier itself goes to the entries and to RunsDao, which
 * read the token, token properties, results and previous run id from it.
 */
package oracle.rat.tfa.tnt.ldap;

import java.util.ArrayList;
import java.util.Properties;

import javax.naming.NamingException;
import javax.sql.DataSource;

import oracle.rat.tfa.tnt.ldap.subworkers.bv.DefaultRunsDao;
import oracle.rat.tfa.tnt.ldap.subworkers.bv.RunsDao;
import oracle.rat.tfa.tnt.util.MiscUtils;

import org.apache.commons.httpclient.NameValuePair;

/**
 * Verifies the entries of one token: each search finds them on the first connection, and each is
 * verified against the search's entry rule of the rule set. With persistResults on, the results,
 * counters and token properties are stored under the run and task ids.
 */
public class Verifier
{
  /**
   * MessageFormat pattern: {0} is the entry rule id and {1} the search's description.
   */
  public static final String ERROR_NO_ENTRY_RULE = "Error! Entry rule {0} of search {1} is not in the rule set";

  private Search[] searches;
  private RuleSet ruleSet;
  private LDAPConnection[] connections;
  private Properties properties;
  private DataSource dataSource;
  /**
   * Off until persistResults(true) is called, so by default nothing is stored.
   */
  private boolean persist = false;
  private int taskID;
  private long runID = -1;
  /**
   * DefaultTasksDao looks up failures of this earlier run to keep their since times.
   */
  private long prevRunID = -1;

  private String token;
  /**
   * One Results per Verifier, never reset here, so verifying a second token with the same Verifier
   * adds to the first one's failures and counts.
   */
  private Results results = new Results();
  /**
   * DefaultTasksDao stores these pairs as the task's properties.
   */
  private ArrayList tokenProperties = new ArrayList();

  private RunsDao runsDao = new DefaultRunsDao();
  private EntryProvider entryProvider = new DefaultEntryProvider();
  private SearchProvider searchProvider = new DefaultSearchProvider();

  /**
   * A search that finds no entry adds a failure only when its entry rule has a missingbaseprefix. The
   * token counts as expected when an entry was found.
   */
  public Results verify(String token) throws NamingException
  {
    this.token = token;
    int found = 0;
    for (int i = 0; i < searches.length; i++)
    {
      // An entry rule id the rule set lacks stops the whole verification with an exception instead
      // of adding a failure.
      EntryRule rule = ruleSet.getEntryRule(searches[i].getEntryRule());
      if (rule == null)
      {
        throw new IllegalStateException(java.text.MessageFormat.format(ERROR_NO_ENTRY_RULE,
          new Object[] { searches[i].getEntryRule(), searches[i].getDescription() }));
      }
      // Only connections[0] is searched, with no count or time limit; all connections are passed
      // on to the entries.
      ArrayList dns = MiscUtils.getMatchingDNs(connections[0], searches[i].getBase(), searches[i].getFilter(token),
        searchProvider, entryProvider, searches[i].getScope(), 0, 0);
      // Without a missingbaseprefix an empty search adds nothing; with one it adds a level 2
      // (severe) failure.
      if (dns.size() == 0 && rule.getMissingbaseprefix() != null)
      {
        results.addFailure(new Failure(rule.getDescription(), rule.getMissingbaseprefix() + " no entry found by "
          + searches[i].getDescription() + " for " + token, 2));
      }
      for (int j = 0; j < dns.size(); j++)
      {
        // Each matching DN is read again as an entry for the rule, counted as a match, then
        // verified against all connections.
        LDAPEntry entry = entryProvider.findEntry(connections[0], rule, (String) dns.get(j), searches[i].getDescription());
        results.incrementMatchCount();
        found++;
        entry.verify(connections, results, rule, ruleSet, "entry-rule: " + rule.getDescription(), properties, false,
          null, this);
      }
    }
    if (persist)
    {
      runsDao.setDataSource(dataSource);
      // found counts entries over all searches: if a first search finds none and a second finds
      // one, the token still counts as expected.
      runsDao.saveVerificationInfo(runID, taskID, this, found > 0);
    }
    return results;
  }

  public void addTokenProperty(NameValuePair property)
  {
    tokenProperties.add(property);
  }

  public ArrayList getTokenProperties()
  {
    return tokenProperties;
  }

  public String getToken()
  {
    return token;
  }

  public Results getResults()
  {
    return results;
  }

  public void persistResults(boolean persist)
  {
    this.persist = persist;
  }

  public void setSearches(Search[] searches)
  {
    this.searches = searches;
  }

  public void setRuleSet(RuleSet ruleSet)
  {
    this.ruleSet = ruleSet;
  }

  public LDAPConnection[] getConnections()
  {
    return connections;
  }

  public void setConnections(LDAPConnection[] connections)
  {
    this.connections = connections;
  }

  public void setProperties(Properties properties)
  {
    this.properties = properties;
  }

  public void setDataSource(DataSource dataSource)
  {
    this.dataSource = dataSource;
  }

  public void setTaskID(int taskID)
  {
    this.taskID = taskID;
  }

  public void setRunID(long runID)
  {
    this.runID = runID;
  }

  public long getPrevRunID()
  {
    return prevRunID;
  }

  public void setPrevRunID(long prevRunID)
  {
    this.prevRunID = prevRunID;
  }
}
