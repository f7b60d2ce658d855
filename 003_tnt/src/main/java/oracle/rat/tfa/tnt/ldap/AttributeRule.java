package oracle.rat.tfa.tnt.ldap;

import java.util.Properties;

/**
 * Placeholder of the attribute rule of a rule set, so that MiscUtils and the ldap classes it names
 * compile. The rule engine (levels, verification through the pvm plug-ins) is not written yet:
 * every member refuses to run.
 */
public class AttributeRule
{
    private static final String NOT_BUILT = "LDAP rule verification is not available yet";

    public static int deriveLevel(String level)
    {
        throw new UnsupportedOperationException(NOT_BUILT);
    }

    public static String deriveLevelDescription(int level)
    {
        throw new UnsupportedOperationException(NOT_BUILT);
    }

    public String getId()
    {
        throw new UnsupportedOperationException(NOT_BUILT);
    }

    public String getRuleDescription()
    {
        throw new UnsupportedOperationException(NOT_BUILT);
    }

    public String getFailDescription()
    {
        throw new UnsupportedOperationException(NOT_BUILT);
    }

    public int getLevelAsInt()
    {
        throw new UnsupportedOperationException(NOT_BUILT);
    }

    public void verify(LDAPConnection[] connections, LDAPEntry entry, Results results, RuleSet ruleSet,
            EntryRule entryRule, String testPrefix, Properties properties, Verifier verifier)
    {
        throw new UnsupportedOperationException(NOT_BUILT);
    }
}
