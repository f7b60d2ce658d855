package framework.remote;

import java.rmi.RemoteException;

/**
 * Stand-in for the application framework's remote command task.
 */
public interface iRemoteOSTask {

	public RemoteResult runCommand(int timeoutSeconds, String command, String[] env)
			throws RemoteException, InterruptedException;
}
