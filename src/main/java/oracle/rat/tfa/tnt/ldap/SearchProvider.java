/*
 * Searches either with separate limits and attribute list or with ready-made SearchControls; each
 * returned enumeration is meant to go back to close, as LDAPSearchWorker does in a finally block.
 */
package oracle.rat.tfa.tnt.ldap;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;

/**
 * Runs searches on a directory connection.
 */
public interface SearchProvider
{
    public NamingEnumeration search(LDAPConnection ldap, String dn, String filter, int scope, int countLimit,
            int timeLimit, String[] attributes) throws NamingException;

    public NamingEnumeration search(LDAPConnection ldap, String dn, String filter, SearchControls ctls)
            throws NamingException;

    public void close(NamingEnumeration ne);
}
