package oracle.rat.tfa.tnt.ldap.subworkers.bv;

import org.springframework.jdbc.core.ColumnMapRowMapper;

/**
 * Maps a row of DefaultFailuresDao.QUERY_FAILURES_SQL (fail_code, description, fail_count) to a map of
 * its columns by name (ignoring case).
 */
public class FailureSummaryMapper extends ColumnMapRowMapper
{
}
