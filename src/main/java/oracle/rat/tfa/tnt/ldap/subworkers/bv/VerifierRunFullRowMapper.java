package oracle.rat.tfa.tnt.ldap.subworkers.bv;

import org.springframework.jdbc.core.ColumnMapRowMapper;

/**
 * Maps a VERIFIER_RUNS row of DefaultRunsDao.QUERY_RECENT_SQL to a map of its columns by name
 * (ignoring case).
 */
public class VerifierRunFullRowMapper extends ColumnMapRowMapper
{
}
