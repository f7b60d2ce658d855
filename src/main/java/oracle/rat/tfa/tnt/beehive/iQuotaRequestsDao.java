package oracle.rat.tfa.tnt.beehive;

/**
 * Quota requests DAO type; QuotaRequestsDao implements it.
 */
public interface iQuotaRequestsDao
{
}
