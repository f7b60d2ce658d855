/*
 * Rewrites group references after an account's base DN changes, replacing the old DN with the new
 * one in three group attributes. processRenameAccountEvent points both event DAOs at the
 * "beegroup" data source and reads the search base from properties. It then updates uniquemember
 * in the groups the account DAO lists for the event. It also updates owner and orclgroupmanager in
 * orclgroup entries found by filter searches under that base. Each updated group DN is stored as a
 * modify event. The DAOs, replacer and LDAP providers default to concrete classes and can be
 * swapped through setters.
 */
package oracle.rat.tfa.tnt.ldap;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.rat.tfa.tnt.beehive.AccountProvisioningEvent;
import oracle.rat.tfa.tnt.beehive.AcctProvEventsDao;
import oracle.rat.tfa.tnt.beehive.BeeGroupEventsDao;
import oracle.rat.tfa.tnt.beehive.iAcctProvEventsDao;
import oracle.rat.tfa.tnt.beehive.iBeeGroupEventsDao;
import oracle.rat.tfa.tnt.util.DatabaseUtils;
import oracle.rat.tfa.tnt.util.MiscUtils;
import oracle.rat.tfa.tnt.util.StringUtils;

public class GroupMemberRenamer implements iGroupMemberRenamer
{
  private iAcctProvEventsDao acctEventsDao = new AcctProvEventsDao();
  private iBeeGroupEventsDao groupEventsDao = new BeeGroupEventsDao();
  private AttributeValueReplacer replacer = new DefaultAttributeValueReplacer();
  private EntryProvider entryProvider = new DefaultEntryProvider();
  private SearchProvider searchProvider = new DefaultSearchProvider();
  
  /**
   * Must be set before processRenameAccountEvent, which reads the data source and base settings
   * from it.
   */
  private Properties props;
  private Logger logger;
  
  public GroupMemberRenamer()
  {
    logger = Logger.getLogger("oracle.rat.tfa.tnt.ldap.GroupMemberRenamer");
  }
  
  public void setProperties(Properties props)
  {
    this.props = props;
  }
  
  public Properties getProperties()
  {
    return this.props;
  }

  public void setAcctProvEventsDao(iAcctProvEventsDao acctDao)
  {
    this.acctEventsDao = acctDao;
  }
  
  public iAcctProvEventsDao getAcctProvEventsDao()
  {
    return this.acctEventsDao;
  }
  
  public void setBeegroupEventsDao(iBeeGroupEventsDao groupEventsDao)
  {
    this.groupEventsDao = groupEventsDao;
  }
  
  public iBeeGroupEventsDao getBeegroupEventsDao()
  {
    return this.groupEventsDao;
  }
  
  public void setEntryProvider(EntryProvider provider)
  {
    this.entryProvider = provider;
  }
  
  public EntryProvider getEntryProvider() 
  {
    return this.entryProvider;
  }

  public void setSearchProvider(SearchProvider provider)
  {
    this.searchProvider = provider;
  }
  
  public SearchProvider getSearchProvider()
  {
    return this.searchProvider;
  }
  
  public void setAttributeValueReplacer(AttributeValueReplacer replacerObj)
  {
    this.replacer = replacerObj;
  }
  
  public AttributeValueReplacer getAttributeValueReplacer()
  {
    return this.replacer;
  }
	
  public void processRenameAccountEvent(LDAPConnection ldap, AccountProvisioningEvent event)
    throws Exception
  {
    // The data source is set on every call, so DAOs injected through setters are reconfigured as
    // well.
    acctEventsDao.setDataSource(DatabaseUtils.getDataSource(props, "beegroup"));
    groupEventsDao.setDataSource(DatabaseUtils.getDataSource(props, "beegroup"));

    String container = (String) props.get("beehive.group.re-member.base");
    if (!StringUtils.hasValue(container))
    {
      throw new IllegalStateException("Property \"beehive.group.re-member.base\" has not been configured");
    }
    // Only the filters use the escaped form; the replacer receives the unescaped DNs straight from
    // the event.
    String oldBaseDN = escapeFilterValue(event.getOldBaseDN());
    updateDNWithNewBase(ldap, acctEventsDao.getRelatedGroupDNs(event.getEventId()), "uniquemember", event, "Unable to re-member uniquemember for: ");
    // An old DN "cn=a(x),dc=ex" yields the filter
    // (&(objectclass=orclgroup)(owner=cn=a\28x\29,dc=ex)).
    updateDNWithNewBase(ldap, MiscUtils.getMatchingDNs(ldap, container, "(&(objectclass=orclgroup)(owner=" + oldBaseDN + "))", searchProvider, entryProvider, 1, 0, 0), "owner", event, "Unable to re-member owner for: ");
    updateDNWithNewBase(ldap, MiscUtils.getMatchingDNs(ldap, container, "(&(objectclass=orclgroup)(orclgroupmanager=" + oldBaseDN + "))", searchProvider, entryProvider, 1, 0, 0), "orclgroupmanager", event, "Unable to re-member orclgroupmanager for: ");
  }

  // Escapes the characters that are special inside an LDAP search filter value (RFC 4515)
  private static String escapeFilterValue(String value)
  {
    if (value == null)
    {
      return null;
    }
    StringBuffer buff = new StringBuffer();
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      switch (c)
      {
        // Each input character is examined once, so inserted backslashes are not escaped again,
        // and "a*b" becomes "a\2ab".
        case '\\': buff.append("\\5c"); break;
        case '*': buff.append("\\2a"); break;
        case '(': buff.append("\\28"); break;
        case ')': buff.append("\\29"); break;
        case '\0': buff.append("\\00"); break;
        default: buff.append(c);
      }
    }
    return buff.toString();
  }
  
  private void updateDNWithNewBase(LDAPConnection ldap, List result, String memberAttr, AccountProvisioningEvent event, String msg) throws Exception
  {
    Iterator itr = result.iterator();
    String groupEntryDN = null;
    
    for (; itr.hasNext(); )
    {
      try {
        // Assigned before the replace, so the log message can name the group whose update failed.
        groupEntryDN = (String) itr.next();
        // The two LDAP error strings are passed through for the replacer to act on.
        replacer.replaceAttributeValue(ldap, groupEntryDN, memberAttr, event.getOldBaseDN(), event.getBaseDN(), "LDAP: error code 16", "LDAP: error code 20");
        // The DN is lowercased before storing, so a group is recorded the same way whatever its
        // case in LDAP.
        groupEventsDao.storeProvisioningEvent(groupEntryDN.toLowerCase(), BeeGroupEventsDao.MODIFY_EVENT, "oracle.rat.tfa.tnt.ldap.GroupMemberRenamer");
      } catch (Exception e)
      {
        // Whether the loop stops depends on how MiscUtils.swallowMatchingException treats other
        // errors. When it returns, the failure is logged as a vanished group and the next DN is
        // processed.
        MiscUtils.swallowMatchingException(e, "LDAP: error code 32");
        logger.info(msg + event.getEmail() + " in group: "+ groupEntryDN +" because group no longer exists in ldap");        
      }
    }
  }
}
