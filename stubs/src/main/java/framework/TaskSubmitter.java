package framework;

/**
 * Stand-in for the application framework's task submitter: runs a task in the background.
 */
public interface TaskSubmitter {

	/**
	 * @return the id the task runs under.
	 */
	long submit(Runnable task) throws Exception;
}
