package oracle.rat.tfa.tnt.ldap;

/**
 * Placeholder of the rule set that LDAPEntry.verify passes on, so that the ldap classes compile;
 * loading rule sets is not written yet.
 */
public class RuleSet
{
}
