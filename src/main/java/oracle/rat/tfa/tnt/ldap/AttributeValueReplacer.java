package oracle.rat.tfa.tnt.ldap;

/**
 * Replaces one value of an entry's attribute with another.
 */
public interface AttributeValueReplacer
{
  /**
   * Errors whose message contains ignoreRemoveMsg (removing the old value) or ignoreAddMsg
   * (adding the new one) are swallowed; any other error is thrown.
   */
  public void replaceAttributeValue(LDAPConnection ldap, String dn, String attribute, String oldValue,
    String newValue, String ignoreRemoveMsg, String ignoreAddMsg) throws Exception;
}
