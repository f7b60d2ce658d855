/*
 * Called in a fixed order: init once with the streams, arguments and settings, then work for each
 * search result with its connection and base DN, then finish once at the end.
 */
package oracle.rat.tfa.tnt.ldap;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Properties;

import javax.naming.directory.SearchResult;

/**
 * Handed each result of an LDAP search, between init and finish.
 */
public interface LDAPSearchSubWorker
{
  public void init(PrintStream out, PrintStream err, String[] args, Properties props, ArrayList reportItems,
      boolean gather) throws Exception;

  public void work(LDAPConnection connection, SearchResult result, String baseDN) throws Exception;

  public void finish() throws Exception;
}
