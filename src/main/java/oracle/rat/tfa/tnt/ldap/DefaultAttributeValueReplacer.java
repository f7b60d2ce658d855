/*
 * Replaces an attribute value with two LDAP modifications through the connection's DirContext:
 * removal of the old value, then addition of the new one. Each step's error goes through
 * MiscUtils.swallowMatchingException with its own message, so the add is still tried after a
 * swallowed removal error.
 */
package oracle.rat.tfa.tnt.ldap;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

import oracle.rat.tfa.tnt.util.MiscUtils;

/**
 * Removes the old value and then adds the new one, each as a modification of its own, so that
 * either step may be found done already.
 */
public class DefaultAttributeValueReplacer implements AttributeValueReplacer
{
  public void replaceAttributeValue(LDAPConnection ldap, String dn, String attribute, String oldValue,
    String newValue, String ignoreRemoveMsg, String ignoreAddMsg) throws Exception
  {
    try {
      modify(ldap, dn, DirContext.REMOVE_ATTRIBUTE, attribute, oldValue);
    } catch (Exception e) {
      MiscUtils.swallowMatchingException(e, ignoreRemoveMsg);
    }
    try {
      modify(ldap, dn, DirContext.ADD_ATTRIBUTE, attribute, newValue);
    } catch (Exception e) {
      MiscUtils.swallowMatchingException(e, ignoreAddMsg);
    }
  }

  private void modify(LDAPConnection ldap, String dn, int operation, String attribute, String value) throws Exception
  {
    // Under JNDI, removing an attribute that holds a value removes only that value, not the whole
    // attribute.
    ldap.getDirContext().modifyAttributes(dn, new ModificationItem[] {
      new ModificationItem(operation, new BasicAttribute(attribute, value)) });
  }
}
