package oracle.rat.tfa.tnt.ldap;

/**
 * Supplies connections to a caller; BeeGroupEventsDao.updateVerifiedStatus takes one and opens
 * its LDAP connection from the settings instead.
 */
public interface ConnectionProvider
{
}
