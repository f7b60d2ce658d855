/*
 * Runs a single pass that deletes DatabaseGeneralError records older than purgePeriod days from
 * the Berkeley DB JE store held by DbManager. It walks every record with a read-uncommitted cursor
 * inside one transaction and compares each error time with the current clock. It commits once
 * after the whole scan. Any failure during the scan closes the cursor and aborts the transaction,
 * and lastRun records when the pass started.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import oracle.rat.tfa.entity.DatabaseGeneralError;
import oracle.rat.tfa.entity.entitykey.DatabaseGeneralErrorKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;

public class PurgeTFAMetadata extends Thread {

	private Date lastRun = null;
	/**
	 * Age limit in days; run converts it to seconds before comparing.
	 */
	private long purgePeriod = 7; // 7 days
	
	public void setLastRun( Date val) {
		lastRun = val;
	}
	
	public Date getLastRun() {
		return ( lastRun);
	}
	
	public void setPurgePeriod( long val) {
		purgePeriod = val;
	}
	
	public long getPurgePeriod() {
		return ( purgePeriod);
	}
	
	public PurgeTFAMetadata() {
	}
	
	public PurgeTFAMetadata(long maxPurgePeriod ) {
		purgePeriod = maxPurgePeriod;
	}
	
	@SuppressWarnings("unchecked")
	public void run() {
		this.setName("PurgeTFAMetadata");
        Output.printTrace("Thread PurgeTFAMetadata Started...", 3);

        DatabaseGeneralError dbGen = null;
        EntityCursor<DatabaseGeneralError> genCursor = null;
        
        Transaction txn = null;
        long dbEventsPurged = 0;

        //get seconds from days
        long purgePeriodInSeconds = purgePeriod * 24 * 60 * 60;
        // With the default 7 days, the limit above is 7*24*60*60 = 604800 seconds.
        long errorAge = 0;
        lastRun = new Date();
        
        try
        {
            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
            final CursorConfig cc = new CursorConfig();
            cc.setReadUncommitted(true);
            
        	final PrimaryIndex<DatabaseGeneralErrorKey, DatabaseGeneralError> pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(DatabaseGeneralErrorKey.class, DatabaseGeneralError.class);			
        	genCursor = pIdx.entities(txn, cc);
	        try
	        {
	        	for (final Iterator<DatabaseGeneralError> i = genCursor.iterator(); i.hasNext();) {
	        		dbGen = i.next();
	        		
	        		errorAge = dbGen.getErrorTimeObj().getTime();

	        		// Age in whole seconds: an error 8 days old gives 691200, which is at least
	        		// 604800, so it is deleted; one exactly 7 days old is deleted too, because the
	        		// test is >=.
	        		errorAge = (Calendar.getInstance().getTimeInMillis() - errorAge)  / 1000;
	        		if( errorAge >= purgePeriodInSeconds) {
	        			// delete entity
		        		pIdx.delete(dbGen.getKey());
		        		dbEventsPurged++;
	        		}
	        	}
	            LogFile.writeLog("PurgeTFAMetadata: Total Events Purged : "+dbEventsPurged);
            	
	        	// The cursor is closed before the commit, because JE requires cursors to be closed
	        	// before their transaction ends.
	        	genCursor.close();
	        	genCursor = null;
            	txn.commit();
                txn = null;
 	        }
	        catch(Exception e)
	        {
            	Output.print("PurgeTFAMetadata : Exception while purging TFA Metdata : "+ e.getMessage());

	        	if(genCursor != null)
	        		genCursor.close();

	        	if(txn != null)
	        	{
	        		// On this path the purge count is never logged, because the failure happened
	        		// before the log line.
	        		txn.abort();
	                txn = null; // Shouldn't matter as this is thread method exit
	        	}
	        }
        }
        catch(DatabaseException d)
        {
        	// Reached only when the transaction, index or cursor cannot be opened, so nothing has
        	// been deleted by then.
        	Output.print("Exception while puging TFA Metdata : "+ d.getMessage());        	
        }
	}

}
