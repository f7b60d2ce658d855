package oracle.rat.tfa.tnt.provision;

import framework.SystemTaskSubmitter;
import framework.TaskSubmitter;

import java.util.Properties;

import javax.sql.DataSource;

import oracle.rat.tfa.tnt.util.DatabaseUtils;
import oracle.rat.tfa.tnt.util.NoDataFoundException;

/**
 * controls when to refresh the db for a single system
 */
public class DbRefreshController implements iDbRefreshController
{

    /**
     * Default DAO. The package-private setApplicationsDao can replace it, and runRefresher hands
     * it the data source on each run.
     */
    private iApplicationsDao dao = new ApplicationsDao();

    private Properties props;

    private String dataSourceName;

    private DataSource dataSource;

    private String reason;

    private String systemCode;

    private TaskSubmitter submitter = new SystemTaskSubmitter();
    
    /* (non-Javadoc)
     * @see oracle.rat.tfa.tnt.provision.iDbRefreshController#getTaskSubmitter()
     */
    public TaskSubmitter getTaskSubmitter()
    {
        return submitter;
    }

    /* (non-Javadoc)
     * @see oracle.rat.tfa.tnt.provision.iDbRefreshController#setTaskSubmitter(framework.TaskSubmitter)
     */
    public void setTaskSubmitter(TaskSubmitter submitter)
    {
        this.submitter = submitter;
    }

    /* (non-Javadoc)
     * @see oracle.rat.tfa.tnt.provision.iDbRefreshController#getDataSource()
     */
    public DataSource getDataSource()
    {
        return dataSource;
    }

    void setApplicationsDao(iApplicationsDao aDao)
    {
        this.dao = aDao;
    }

    /* (non-Javadoc)
     * @see oracle.rat.tfa.tnt.provision.iDbRefreshController#getReason()
     */
    public String getReason()
    {
        return reason;
    }

    iApplicationsDao getApplicationsDao()
    {
        return dao;
    }

    /* (non-Javadoc)
     * @see oracle.rat.tfa.tnt.provision.iDbRefreshController#setProperties(java.util.Properties)
     */
    public void setProperties(Properties props) throws Exception
    {
        this.props = props;

        // extract properties

        this.systemCode = (String)props.get("timed.provisioning.system.code");

        dataSourceName = (String)props.get("timed.provisioning.datasource.name");

        // The data source is resolved once here from the same properties, so setProperties must
        // run before runRefresher.
        dataSource = DatabaseUtils.getDataSource(props, dataSourceName);

    }

    /* (non-Javadoc)
     * @see oracle.rat.tfa.tnt.provision.iDbRefreshController#getProperties()
     */
    public Properties getProperties()
    {
        return props;
    }

    /* (non-Javadoc)
     * @see oracle.rat.tfa.tnt.provision.iDbRefreshController#runRefresher()
     */
    public boolean runRefresher() throws Exception
    {

        boolean submitted = false;

        dao.setDataSource(dataSource);

        try
        {

            // Default reason. It stands whenever no branch below replaces it, including a status
            // that is neither completed, reset nor aborted.
            reason = "Db refresh is already in progress or did not complete"
                    + " successfully last time";

            /*
             * See if the next db refresh date for the system is less than the
             * current SYSDATE in the database
             */
            if (dao.isDbRefreshReadyToRun(systemCode) != null)
            {
                /*
                 * We can roll now if the status is completed, or reset.
                 * Without either of these, we block - in case there was a
                 * problem.
                 */

                String status = dao.getLastDbRefreshStatus(systemCode);

                // Constant-first equals lets a null status fall through to the blocking reason
                // instead of throwing.
                if ("completed".equals(status) || "reset".equals(status))
                {
                    /*
                     * If we have proper status then kick off the task
                     */
                    submitTask();
                    // Set only after submitTask returns. A failed submit propagates, so success is
                    // never reported for it.
                    submitted = true;
                }
                else if ("aborted".equals(status))
                {
                    reason = "Db refresh is did not complete successfully last time. Error: "
                            + dao.getLastDbRefreshError(systemCode);
                }
            }
        }
        catch (NoDataFoundException e)
        {
            // A NoDataFoundException thrown anywhere in the try block is reported as not yet due,
            // and false is returned.
            reason = "Current database sysdate is not up to the next db refresh date";
        }

        return submitted;

    }

    /**
     * Load the task and submit it to the task submitter
     * 
     * @throws Exception if something goes wrong
     */
    private void submitTask() throws Exception
    {
        RefreshLDAPRoles task;

        // only this specific task is run
        task = new RefreshLDAPRoles();

        // The task receives the controller's full property set, not just the system code and data
        // source name.
        task.setProperties(props);

        long taskId = submitter.submit(task);

        reason = "Db refresh is ready to run and has been submitted to the System Task pool"
                + " with the task id of " + taskId;
    }
}
