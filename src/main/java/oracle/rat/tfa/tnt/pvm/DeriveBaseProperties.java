/*
 * Computes four lowercase token properties from an LDAP entry and passes each to the verifier
 * through addTokenProperty: account status, manager, employee type and the locality from the DN.
 * Missing or unrecognised data falls back to "unknown" or "invalid" instead of failing. The
 * optional pvmparams value is a regular expression that marks matching mail addresses as test
 * accounts.
 */
package oracle.rat.tfa.tnt.pvm;

import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.rat.tfa.tnt.ldap.AttributeRule;
import oracle.rat.tfa.tnt.ldap.Entry;
import oracle.rat.tfa.tnt.ldap.EntryRule;
import oracle.rat.tfa.tnt.ldap.LDAPConnection;
import oracle.rat.tfa.tnt.ldap.LDAPEntry;
import oracle.rat.tfa.tnt.ldap.Results;
import oracle.rat.tfa.tnt.ldap.RuleSet;
import oracle.rat.tfa.tnt.ldap.Verifier;
import oracle.rat.tfa.tnt.util.StringUtils;

import org.apache.commons.httpclient.NameValuePair;

public class DeriveBaseProperties implements Verifiable
{
  public static final String DESCRIPTION = "Derive base entry properties.";

  private String params;
  private String desc;

  private Properties props;

  public String getPvmparams()
  {
    return this.params;
  }

  public String getPvmdesc()
  {
    return this.desc;
  }

  public void setPvmparams(String input)
  {
    this.params = input;
  }

  public void setPvmdesc(String input)
  {
    this.desc = input;
  }

  public Properties getConfigurationProperties()
  {
    return this.props;
  }

  public void setConfigurationProperties(Properties props)
  {
    this.props = props;
  }

  /**
   * Only the entry and verifier arguments are used, and the entry must be an LDAPEntry, since
   * three of the four helpers cast it.
   */
  public void verify(LDAPConnection[] conns, Entry e, Results r, RuleSet s, EntryRule er, AttributeRule ar, String eventName, Verifier v, Vector kids) throws Exception
  {
    v.addTokenProperty(deriveLdapStatus(e));

    v.addTokenProperty(deriveAttributeValue(e, "manager", "ldap_manager"));

    v.addTokenProperty(deriveEmployeeType(e));

    v.addTokenProperty(deriveLdapDnL(e));
  }

  /**
   * A value such as "CN=Boss" becomes "cn=boss", and one rejected by StringUtils.hasValue becomes
   * "unknown".
   */
  private NameValuePair deriveAttributeValue(Entry e, String attr, String token)
  {
    String temp = ((LDAPEntry)e).getFirstAttributeValue(attr);
    if (StringUtils.hasValue(temp))
      return new NameValuePair(token, temp.toLowerCase());
    else
      return new NameValuePair(token, "unknown");
  }

  private NameValuePair deriveEmployeeType(Entry e)
  {
    String token = "ldap_employeetype";
    String value = "unknown";
    String temp = ((LDAPEntry)e).getFirstAttributeValue("employeetype");
    if (StringUtils.hasValue(temp))
      value = temp.toLowerCase();

    // pvmparams must match the whole mail value, ignoring case; for example, params "qa.*" and
    // mail "QA7@host" turn any employeetype into "test".
    if (this.params != null)
    {
      temp = ((LDAPEntry)e).getFirstAttributeValue("mail");
      if (StringUtils.hasValue(temp))
      {
        Pattern p = Pattern.compile(this.params, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(temp);
        if (m.matches())
          value = "test";
      }
    }

    return new NameValuePair(token, value);
  }

  private NameValuePair deriveLdapStatus(Entry e)
  {
    String enabledValue = ((LDAPEntry)e).getFirstAttributeValue("orclisenabled");
    String statusValue = ((LDAPEntry)e).getFirstAttributeValue("orclstatus");
    // Both attributes must agree: true with active gives enabled, and disabled with in-active
    // gives disabled. Any other pair gives invalid, including a pair where an attribute is absent.
    if ("true".equalsIgnoreCase(enabledValue) && "active".equalsIgnoreCase(statusValue))
      return new NameValuePair("ldap_status", "enabled");
    else if ("disabled".equalsIgnoreCase(enabledValue) && "in-active".equalsIgnoreCase(statusValue))
      return new NameValuePair("ldap_status", "disabled");
    else
      return new NameValuePair("ldap_status", "invalid");
  }

  private NameValuePair deriveLdapDnL(Entry e)
  {
    String token = "ldap_dn_l";
    String temp = e.getDN();
    // Components are split on commas without trimming, so a component counts only if "l=" comes
    // right after the comma. For example, "cn=jdoe,l=Austin,dc=x" yields "austin", and the first l
    // component wins.
    String[] array = org.apache.commons.lang.StringUtils.split(temp, ",");

    for (int i=0; i<array.length; i++)
    {
      // The length check skips an empty "l=" component and keeps searching.
      if (array[i].toLowerCase().startsWith("l=") && array[i].length() > 2)
      {
        String value = array[i].substring(2);
        return new NameValuePair(token, value.toLowerCase());
      }
    }
    return new NameValuePair(token, "unknown");
  }

  public String getDescription()
  {
    return DESCRIPTION;
  }
}
