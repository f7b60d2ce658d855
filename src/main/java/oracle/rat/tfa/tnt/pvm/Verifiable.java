/*
 * verify receives the connections, the entry, the Results that failures are added to, the rule
 * set, the entry and attribute rules, the event name, the Verifier and kids. Settings reach a
 * plug-in through the setters. A Preparer may rewrite pvmparams, which DatabaseVerifier's helpers
 * parse.
 */
package oracle.rat.tfa.tnt.pvm;

import java.util.Properties;
import java.util.Vector;

import oracle.rat.tfa.tnt.ldap.AttributeRule;
import oracle.rat.tfa.tnt.ldap.Entry;
import oracle.rat.tfa.tnt.ldap.EntryRule;
import oracle.rat.tfa.tnt.ldap.LDAPConnection;
import oracle.rat.tfa.tnt.ldap.Results;
import oracle.rat.tfa.tnt.ldap.RuleSet;
import oracle.rat.tfa.tnt.ldap.Verifier;

/**
 * A plug-in check of an attribute rule (its pvm), created by class name for each entry. It adds any
 * failure to the results; pvmparams and the configuration properties come from the rule and the
 * verifier settings.
 */
public interface Verifiable
{
  public void verify(LDAPConnection[] conns, Entry e, Results r, RuleSet s, EntryRule er, AttributeRule ar,
      String eventName, Verifier v, Vector kids) throws Exception;

  public String getDescription();

  public String getPvmparams();

  public void setPvmparams(String params);

  public String getPvmdesc();

  public void setPvmdesc(String desc);

  public Properties getConfigurationProperties();

  public void setConfigurationProperties(Properties props);
}
