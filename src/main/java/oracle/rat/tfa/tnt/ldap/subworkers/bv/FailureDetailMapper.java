package oracle.rat.tfa.tnt.ldap.subworkers.bv;

import org.springframework.jdbc.core.ColumnMapRowMapper;

/**
 * Maps a row of DefaultFailuresDao.QUERY_DETAILS_SQL to a map of its columns by name (ignoring case).
 */
public class FailureDetailMapper extends ColumnMapRowMapper
{
}
