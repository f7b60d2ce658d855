/*
 * Records verification runs in the verifier_runs table through Spring's JdbcTemplate. A run id is
 * drawn from a sequence, and a row is inserted with zeroed counters and the database's current
 * time. The found-entry counter is then raised once per entry, while per-entry results go to a
 * TasksDao that receives the same DataSource. setDataSource must be called before any query, and
 * recent runs of a type can be read back as mapped rows.
 */
package oracle.rat.tfa.tnt.ldap.subworkers.bv;

import java.sql.Types;
import java.util.List;

import javax.sql.DataSource;

import oracle.rat.tfa.tnt.ldap.Verifier;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.JdbcTemplate;

public class DefaultRunsDao implements RunsDao {
	/**
	 * Only the nine placeholders are bound, in the order createRun builds its array with pool_size
	 * last; start_time comes from sysdate and every count column starts at 0.
	 */
	public static final String CREATE_RUN_SQL =
			"insert into verifier_runs (run_id, run_description, run_type, run_comments, start_time, ruleset, ruleset_revision, search_base, search_filter, found_entry_count, fatal_count, abort_count, severe_count, error_count, governance_count, consistency_count, warning_count, info_count, unknown_count, pool_size, verified_entry_count,fatal_token_count,abort_token_count,severe_token_count,error_token_count,governance_token_count,consistency_token_count,warning_token_count,info_token_count,unknown_token_count) " +
			"values (?, ?, ?, ?, sysdate, ?, ?, ?, ?, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, ?, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)";
	public static final String INCREMENT_ENTRY_SQL =
			"update verifier_runs set found_entry_count = found_entry_count + 1 where run_id = ?";
	/**
	 * Max over no rows still yields one row, so the query never comes back empty even when no run
	 * of that type exists.
	 */
	public static final String PREVIOUS_RUN_SQL =
			"select max(run_id) from (select run_id from verifier_runs where run_type = ? order by run_id desc) where rownum = 1";
	/**
	 * Runs with a null finish_time fail the comparison and are left out, so unfinished runs never
	 * appear.
	 */
	public static final String QUERY_RECENT_SQL =
			"select run_id, run_description, run_type, run_comments, start_time, finish_time, ruleset, search_base, search_filter, found_entry_count, verified_entry_count, severe_token_count, error_token_count, governance_token_count, consistency_token_count, warning_token_count, info_token_count, unknown_token_count, fatal_count, abort_count, severe_count, error_count, governance_count, consistency_count, warning_count, info_count, unknown_count from verifier_runs where finish_time > add_months(sysdate, -6) and run_type = ? order by finish_time desc";

	private DataSource ds;
	/**
	 * setDataSource passes its DataSource to whichever TasksDao is current, so one set later
	 * through setTasksDao keeps its own data source.
	 */
	private TasksDao taskDao = new DefaultTasksDao();

	public void setDataSource(DataSource ds) {
		this.ds = ds;
		this.taskDao.setDataSource(ds);
	}

	void setTasksDao(TasksDao taskDao) {
		this.taskDao = taskDao;
	}

	public long getPreviousRunID(String runType) {
		JdbcTemplate template = new JdbcTemplate(ds);
		Object[] queryParams = new Object[] {runType};
		int[] queryTypes = new int[] {Types.VARCHAR};
		return template.queryForLong(PREVIOUS_RUN_SQL, queryParams, queryTypes);
	}

	public long retrieveNextID() {
		JdbcTemplate template = new JdbcTemplate(ds);
		// Each call uses up one sequence value, so ids are unique but may have gaps.
		return template.queryForLong("select verifier_run_seq.nextval from dual");
	}

	public void createRun(long runId, String description, String runType, String comments, String ruleset, String rulesetRevision, String searchBase, String searchFilter, int poolSize) {
		JdbcTemplate template = new JdbcTemplate(ds);
		// values are cut to the column sizes of verifier_runs
		Object[] updateParams = new Object[] {new Long(runId), StringUtils.abbreviate(description, 200), StringUtils.abbreviate(runType, 30), StringUtils.abbreviate(comments, 2000), StringUtils.abbreviate(ruleset, 400), StringUtils.abbreviate(rulesetRevision, 60), StringUtils.abbreviate(searchBase, 4000), StringUtils.abbreviate(searchFilter, 4000), new Integer(poolSize)};
		int[] updateTypes = new int[] {Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.INTEGER};
		template.update(CREATE_RUN_SQL, updateParams, updateTypes);
	}

	public void incrementEntryCount(long runId) {
		Object[] updateParams = new Object[] {new Long(runId)};
		int[] updateTypes = new int[] {Types.BIGINT};
		JdbcTemplate template = new JdbcTemplate(ds);
		// The count is raised inside the database by a single statement rather than read and
		// written back, so parallel workers don't overwrite each other's increments.
		template.update(INCREMENT_ENTRY_SQL, updateParams, updateTypes);
	}

	public void saveVerificationInfo(long runId, long entryId, Verifier verifier, boolean wasExpected) {
		// Counters are saved first, then details, both under the same run and entry ids.
		taskDao.saveTaskCounters(runId, entryId, verifier, wasExpected);
		taskDao.saveTaskDetails(runId, entryId, verifier);
	}

	public List getRecentRunsByType(String runType) {
		JdbcTemplate template = new JdbcTemplate(ds);
		// Each row becomes an object through VerifierRunFullRowMapper, and the list is empty when
		// no run matches.
		return template.query(QUERY_RECENT_SQL, new Object[] {runType}, new VerifierRunFullRowMapper());
	}
}
