package oracle.rat.tfa.tnt.ldap;

/**
 * Placeholder of the verifier that LDAPEntry.verify passes on, so that the ldap classes compile;
 * verification runs are not written yet.
 */
public class Verifier
{
}
