/*
 * Collects token strings into the list handed to init and reads the LDAP search base and filter
 * from the init properties; init must run before work or any getter.
 */
package oracle.rat.tfa.tnt.ldap;

import java.util.ArrayList;
import java.util.Properties;

public class LDAPTokenProvider implements TokenProvider
{
    private ArrayList tokens;
    private Properties properties;

    public LDAPTokenProvider()
    {
    }


    public void init(Properties ps, ArrayList identifiers, ArrayList tokenValues) throws Exception
    {
        this.tokens = tokenValues;
        this.properties = ps;
    }


    /**
     * An entry without a value gives no token.
     */
    public void work(String token)
    {
        // Tokens go into the list passed to init itself, so the caller that supplied it sees each
        // addition.
        if (token != null)
            this.tokens.add(token);
    }


    ArrayList getTokens()
    {
        return this.tokens;
    }


    public String getBase()
    {
        return this.properties.getProperty("ldap.base");
    }


    public String getFilter()
    {
        return this.properties.getProperty("ldap.filter");
    }
}
