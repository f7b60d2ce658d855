package framework.remote;

/**
 * Stand-in for the application framework's result of a remote command: exit code and output.
 */
public class RemoteResult {

	private int exitCode;
	private String output;

	public RemoteResult(int exitCode, String output) {
		this.exitCode = exitCode;
		this.output = output;
	}

	public int getExitCode() {
		return exitCode;
	}

	public String getOutput() {
		return output;
	}
}
