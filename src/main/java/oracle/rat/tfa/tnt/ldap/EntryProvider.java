/*
 * findEntry reads an entry by DN for an entry rule, while createEntryFromResult builds one from a
 * search result under basedn; both take a description.
 */
package oracle.rat.tfa.tnt.ldap;

import javax.naming.NamingException;
import javax.naming.directory.SearchResult;

/**
 * Reads entries from a directory connection.
 */
public interface EntryProvider
{
    public LDAPEntry findEntry(LDAPConnection ldap, EntryRule theEntryRule, String dn, String theDescription)
            throws NamingException;

    public LDAPEntry createEntryFromResult(LDAPConnection ldap, SearchResult result, String basedn, String theDescription)
            throws NamingException;
}
