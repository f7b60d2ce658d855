/*
 * Settings come through setProperties before processRenameAccountEvent applies an account rename
 * event over an LDAP connection.
 */
package oracle.rat.tfa.tnt.ldap;

import java.util.Properties;

import oracle.rat.tfa.tnt.beehive.AccountProvisioningEvent;

public interface iGroupMemberRenamer
{
  public void setProperties(Properties props);

  public void processRenameAccountEvent(LDAPConnection ldap, AccountProvisioningEvent event) throws Exception;
}
