package framework;

/**
 * Stand-in for the application framework's submitter to its system task pool: each task runs on
 * a thread of its own, named by its id.
 */
public class SystemTaskSubmitter implements TaskSubmitter {

	private static long lastTaskId = 0;

	public long submit(Runnable task) {
		long taskId;
		synchronized (SystemTaskSubmitter.class) {
			taskId = ++lastTaskId;
		}
		new Thread(task, "system-task-" + taskId).start();
		return taskId;
	}
}
