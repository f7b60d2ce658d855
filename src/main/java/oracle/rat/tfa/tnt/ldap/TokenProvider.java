/*
 * init receives the list that work later appends tokens to; getBase and getFilter give the search
 * that yields them.
 */
package oracle.rat.tfa.tnt.ldap;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Collects the tokens a batch run verifies, one per search result, into the list given to init.
 */
public interface TokenProvider
{
  public void init(Properties props, ArrayList reportItems, ArrayList tokens) throws Exception;

  public void work(String token);

  public String getBase();

  public String getFilter();
}
