/*
 * Polls RepositoryManager every five seconds on its own thread and reports whether the repository
 * is open, or full and closed. Trace output is written on every poll, but the user-facing message
 * appears only when the state changes. Two flags track this, and both start true, so the first
 * poll always prints. The loop runs until stopRepositoryThread sets the volatile stop flag.
 */
package oracle.rat.tfa;

import java.util.Date;

import oracle.rat.tfa.util.Output;

public class RepositoryChecker extends Thread {
	
	/**
	 * Volatile so that a stop request from another thread is seen by the loop; the thread may
	 * still sleep up to five seconds before it exits.
	 */
	private volatile boolean stopThread = false;
	private Date lastRepositoryThreadRun = null;
	
	public void run()
	{
	    Thread.currentThread().setName("RepositoryChecker");

	    boolean checkOpenMessage = true;  
	    boolean checkClosedMessage = true;  
		
		while(!stopThread)
		{
			try {
				Thread.sleep(5000);	// Run TFA Repository Checks every 5 seconds
				Output.printTrace("RepositoryChecker Started...", 3);
		    	// Set before the check, so getLastRepositoryThreadRun gives the start time of the
		    	// latest poll.
		    	lastRepositoryThreadRun = new Date(); // update last run time to now
                if(RepositoryManager.getInstance().checkRepositoryIsOpen())
	            {
                	Output.printTrace("Repository is Open", 3);	            	
	            	if(checkOpenMessage)
	            	{
		                Output.print("Repository is Open");
		                checkOpenMessage = false;
		                checkClosedMessage = true;
	            	}
	            }
	            else
	            {
	            	Output.printTrace("Repository is Full and Closed", 3);
	            	if(checkClosedMessage)
	            	{
		            	Output.print("Repository is Full and Closed");
		            	checkOpenMessage = true;
		            	checkClosedMessage = false;
	            	}
	            }	          
			} 
			catch (InterruptedException e) {
				// An interrupt only cuts the current sleep short; the loop keeps running until the
				// stop flag is set.
				Output.printTrace("Caught Interrupt Signal in RepositoryChecker", 3);
			}							
		}		
	}
	
	public void stopRepositoryThread()
	{
		stopThread = true;
	}
	
	public Date getLastRepositoryThreadRun() {
		return ( lastRepositoryThreadRun);
	}
	
	public static void main(String[] args) {
		new RepositoryChecker().start();
	}	
}
