/*
 * Properties go in through setProperties, which may throw, before runRefresher decides whether to
 * submit a refresh through the task submitter; getReason then explains the outcome.
 */
package oracle.rat.tfa.tnt.provision;

import framework.TaskSubmitter;

import java.util.Properties;

import javax.sql.DataSource;

/**
 * controls when to refresh the db for a single system
 */
public interface iDbRefreshController
{
    public TaskSubmitter getTaskSubmitter();

    public void setTaskSubmitter(TaskSubmitter submitter);

    public DataSource getDataSource();

    public String getReason();

    public void setProperties(Properties props) throws Exception;

    public Properties getProperties();

    /**
     * @return true when a refresh was submitted; getReason() tells why or why not.
     */
    public boolean runRefresher() throws Exception;
}
