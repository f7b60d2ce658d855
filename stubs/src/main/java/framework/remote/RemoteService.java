package framework.remote;

/**
 * Stand-in for the application framework's remote service, which runs commands on other machines.
 * Here nothing is remote: the service is this host and its object runs commands locally.
 */
public class RemoteService {

	public String getRemoteHostname() {
		try {
			return java.net.InetAddress.getLocalHost().getHostName();
		} catch (java.net.UnknownHostException e) {
			return "localhost";
		}
	}

	public Object getRemoteObject() {
		return new iRemoteOSTask() {
			public RemoteResult runCommand(int timeoutSeconds, String command, String[] env)
					throws java.rmi.RemoteException, InterruptedException {
				try {
					Process p = new ProcessBuilder("/bin/sh", "-c", command).redirectErrorStream(true).start();
					String output = new String(p.getInputStream().readAllBytes());
					if (!p.waitFor(timeoutSeconds, java.util.concurrent.TimeUnit.SECONDS)) {
						p.destroy();
					}
					return new RemoteResult(p.isAlive() ? -1 : p.exitValue(), output);
				} catch (java.io.IOException e) {
					throw new java.rmi.RemoteException(command, e);
				}
			}
		};
	}
}
