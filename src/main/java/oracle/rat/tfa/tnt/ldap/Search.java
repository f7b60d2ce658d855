/*
 * Builds the numbered searches from the verifier settings and gives each one's base, scope, entry
 * rule id and filter. Verifier calls getFilter with each token and gets the filter text with the
 * token placed in it.
 */
package oracle.rat.tfa.tnt.ldap;

import java.util.ArrayList;
import java.util.Properties;

import javax.naming.directory.SearchControls;

import oracle.rat.tfa.tnt.util.MiscUtils;

import org.apache.commons.lang.StringUtils;

/**
 * A search that finds the entries of a token, and the entry rule they are verified against. Read
 * from the verifier settings: search.&lt;n&gt;.base (bases separated by "~"), .filter ({0} stands
 * for the token), .scope (sub, one or obj; sub when absent), .entryrule (an entry rule id of the
 * rule set) and .desc, numbered from 1.
 */
public class Search
{
  /**
   * The name of the configuration file is appended to this message.
   */
  public static final String ERROR_NO_SEARCHES = "Error! No searches defined in configuration file: ";

  private String base, filter, entryRule, description;
  private int scope;

  /**
   * Numbering stops at the first missing filter, as for the ldap urls.
   */
  public static Search[] getSearches(Properties props, String fileName)
  {
    ArrayList searches = new ArrayList();
    // Numbering starts at 1 and stops at the first index with no filter, so with search.1 and
    // search.3 only search.1 is read.
    for (int i = 1; props.getProperty("search." + i + ".filter") != null; i++)
    {
      String prefix = "search." + i;
      Search search = new Search();
      search.base = props.getProperty(prefix + ".base");
      search.filter = props.getProperty(prefix + ".filter");
      // The scope name becomes a SearchControls constant through MiscUtils, with subtree scope as
      // the fallback.
      search.scope = MiscUtils.getScopeInteger(props.getProperty(prefix + ".scope"), SearchControls.SUBTREE_SCOPE);
      search.entryRule = props.getProperty(prefix + ".entryrule");
      // Without a desc, the prefix, such as "search.2", names the search in messages.
      search.description = props.getProperty(prefix + ".desc", prefix);
      searches.add(search);
    }
    // A settings file with no search is a configuration error reported with the file name.
    if (searches.size() == 0)
    {
      throw new IllegalStateException(ERROR_NO_SEARCHES + fileName);
    }
    return (Search[]) searches.toArray(new Search[searches.size()]);
  }

  public String getFilter(String token)
  {
    // Every "{0}" is replaced as plain text: filter "(uid={0})" with token "jdoe" gives
    // "(uid=jdoe)".
    return StringUtils.replace(filter, "{0}", token);
  }

  public String getBase()
  {
    return base;
  }

  public int getScope()
  {
    return scope;
  }

  public String getEntryRule()
  {
    return entryRule;
  }

  public String getDescription()
  {
    return description;
  }
}
