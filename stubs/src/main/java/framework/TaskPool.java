package framework;

/**
 * Stand-in for the application framework's task pool: only its size, read from the framework
 * properties file (system.taskpool.size, 1 when absent).
 */
public class TaskPool {

	public static final String SIZE_PROPNAME = "system.taskpool.size";

	private final int poolSize;

	private TaskPool(int poolSize) {
		this.poolSize = poolSize;
	}

	public static TaskPool getSystemTaskPool() {
		return new TaskPool(Integer.parseInt(ObjectRegister.getProperties().getProperty(SIZE_PROPNAME, "1").trim()));
	}

	public int getPoolSize() {
		return poolSize;
	}
}
