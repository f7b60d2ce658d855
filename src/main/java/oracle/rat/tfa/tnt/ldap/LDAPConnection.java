/*
 * Wraps one JNDI LDAP directory context together with its URL, bind principal, stored credentials,
 * description and pooling flag. Connections are built from keys under a prefix: url, principal,
 * credentials, desc and pool. getConnections reads numbered prefixes "ldap.N" starting at 1, and
 * getOpenConnection reads a named prefix. open must succeed before getDirContext is usable. close
 * releases the context and resets the open flag.
 */
package oracle.rat.tfa.tnt.ldap;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import tnt.base.BaseUtil;

/**
 * Represents an LDAPConnection and minimal info on it & has convenience methods to load connections from a properties file.
 */
public class LDAPConnection
{
	public static final String ERROR_NO_CONNECTIONS = "Error! No ldap urls defined in configuration file: ";
	public static final String ERROR_NO_CONNECTION = "Error! No ldap urls with prefix of {0} defined in configuration file.";
	public static final String ERROR_1ST_CONNECTION = "Error! Unable to connect to 1st ldap url defined in configuration file: ";

	private String url;
	private String principal;
	private String credentials;
	private String desc;
	private boolean pooled;

	/**
	 * Tracks whether open succeeded, and close acts only while it is true.
	 */
	private boolean open = false;

	DirContext dirContext;

	LDAPConnection()
	{
	}

	/**
	 * Sets url and principal to fixed text with no credentials, and leaves the context null so
	 * getDirContext throws.
	 */
	public LDAPConnection(String theDescription)
	{
		this.desc = theDescription;
		this.url = "mock url";
		this.principal = "mock principal";
	}

	public LDAPConnection(String url, String principal, String credentials, String description, boolean pooled)
	{
		this.url = url;
		this.principal = principal;
		this.credentials = credentials;
		this.desc = description;
		this.pooled = pooled;
	}
	
	public boolean isOpen()
	{
		return this.open;
	}

	public void open(boolean isPlainCredentials) throws NamingException
	{
		Hashtable env = new Hashtable();
		env.put(javax.naming.Context.INITIAL_CONTEXT_FACTORY,"com.sun.jndi.ldap.LdapCtxFactory");
		env.put(javax.naming.Context.PROVIDER_URL, url);
		env.put(javax.naming.Context.SECURITY_PRINCIPAL, principal);

		// Plain credentials are used as they are, otherwise they are decoded first.
		if (isPlainCredentials)
		{
			env.put(javax.naming.Context.SECURITY_CREDENTIALS, credentials);
		}
		else
		{
			// The no-argument open() takes this branch.
			env.put(javax.naming.Context.SECURITY_CREDENTIALS, BaseUtil.fromBase(credentials));
		}
		if (pooled)
		{
			// Enables JNDI connection pooling only when the pool property read "true".
			env.put("com.sun.jndi.ldap.connect.pool", "true");
		}
		// The bind happens here. If it throws, open stays false and any earlier context is kept.
		dirContext = new InitialDirContext(env);
		open = true;
	}

	public void open() throws NamingException
	{
		open(false);
	}

	public String getURL()
	{
		return this.url;
	}

	public String getPrincipal()
	{
		return this.principal;
	}

	public String getCredentials()
	{
		return this.credentials;
	}

	public DirContext getDirContext()
	{
		if (dirContext == null)
			throw new IllegalStateException("LDAPConnection.getDirContext(), DirContext object is null, need to successfully use open() method on LDAPConnection object first.");
		return this.dirContext;
	}

	public String getDescription()
	{
		return this.desc;
	}

	public static LDAPConnection[] getConnections(Properties props, String fileName)
	{
		/*
		fileName is solely here to provide added info in the error message.
		 */
		ArrayList urlsArray = new ArrayList();
		int i = 1;
		// Numbering must be contiguous: with only ldap.1 and ldap.3 defined, only ldap.1 is loaded
		// because the loop stops at the missing ldap.2.
		while (props.getProperty("ldap." + i + ".url") != null)
		{
			urlsArray.add (extractConnection(props, i));
			i++;
		}
		if (urlsArray.size() == 0)
		{
			throw new IllegalStateException (ERROR_NO_CONNECTIONS + fileName);
		}
		// The returned connections are not opened yet.
		return (LDAPConnection[]) urlsArray.toArray(new LDAPConnection[urlsArray.size()]);
	}

	private static LDAPConnection extractConnection(Properties props, int index) {
		
		return extractConnection(props, "ldap." + index);
	}

	void setOpen (boolean isOpen)
	{
	  open = isOpen;
	}
	
	void close() throws NamingException
	{
		if (open)
		{
			// getDirContext throws IllegalStateException if the flag was set through setOpen
			// without a context.
			getDirContext().close();
		  dirContext = null;
		  open = false;
		}
	}

	private static LDAPConnection extractConnection(Properties props, String prefix) {

		boolean pooled = false;
		String url = props.getProperty(prefix + ".url");
		String principal = props.getProperty(prefix + ".principal");
		String credentials = props.getProperty(prefix + ".credentials");
		String description = props.getProperty(prefix + ".desc");
		// Any value other than "true" (in any case), including a missing one, leaves pooling off.
		if ("true".equalsIgnoreCase(props.getProperty(prefix + ".pool")))
		{
			pooled = true;
		}
		return new LDAPConnection(url, principal, credentials, description, pooled);
	}
	
	public static void closeAllConnections(LDAPConnection[] connections)
	{
		if (connections != null)
		{
			for (int i=0; i < connections.length; i++)
			{
				if (connections[i] != null)
				{
					try {
						connections[i].close();
					} catch (NamingException ne) {}
				}
			}
		}
	}
	
	public static LDAPConnection getOpenConnection(String prefix, Properties props) throws NamingException
  {
    LDAPConnection conn = extractConnection(props, prefix);
    // A missing url means the prefix is absent, and the message names the prefix, such as
    // "ldap.2".
    if (conn.getURL() == null)
    {
      MessageFormat format = new MessageFormat(ERROR_NO_CONNECTION);
      throw new IllegalStateException(format.format(new Object[] { prefix }));
    }
    else
    {
      // Opens with non-plain credentials through open(), and a bind failure propagates as a
      // NamingException.
      conn.open();
    }
    return conn;
  }
}
