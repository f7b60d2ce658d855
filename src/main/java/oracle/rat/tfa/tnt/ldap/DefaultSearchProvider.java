/*
 * Runs LDAP searches on the connection's DirContext and closes their result enumerations. The
 * parameter form packs scope, limits and returned attributes into SearchControls and hands off to
 * the controls form. close ignores null and discards any NamingException.
 */
package oracle.rat.tfa.tnt.ldap;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;

public class DefaultSearchProvider implements SearchProvider
{
	public NamingEnumeration search(LDAPConnection ldap, String dn, String filter,
		int searchScope, int countLimit, int timeLimit, String[] attributesToReturn)
			throws NamingException
	{
		SearchControls ctls = new SearchControls();
		// In JNDI, a count limit or time limit of 0 means no limit.
		ctls.setCountLimit(countLimit);
		ctls.setTimeLimit(timeLimit);
		ctls.setReturningAttributes(attributesToReturn);
		ctls.setSearchScope(searchScope);

		return search(ldap, dn, filter, ctls);
	}

	public NamingEnumeration search(LDAPConnection ldap, String dn, String filter, SearchControls ctls)
			throws NamingException
	{
		return ldap.getDirContext().search(dn, filter, ctls);
	}

	public void close(NamingEnumeration ne)
	{
		if (ne != null)
		{
			try {
				ne.close();
			} catch (NamingException ne1) {
			}
		}
	}
}
