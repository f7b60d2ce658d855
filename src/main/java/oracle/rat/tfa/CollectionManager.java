/*
 * Lists stored collection records from the database, stops a running collection, and reports
 * whether one is still running. The two listing methods walk the same entity cursor: one writes to
 * a caller's writer and returns a status string, the other writes to the log. Stopping works in
 * three stages: interrupt the local thread group found for the collection id, send a
 * "stopcollection" request over TLS to each other node in the record's node list, then pause 10
 * seconds and delete the collection's tag and temp directories. The running check relies on that
 * same thread-group lookup.
 */
package oracle.rat.tfa;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.EntityCursor;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.CollectionDA;
import oracle.rat.tfa.entity.Collection;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.ThreadUtilities;

import org.apache.commons.io.FileUtils;

public class CollectionManager {

	/**
	 * Prints one block per stored Collection to pwriter and returns a status string. collCnt is
	 * raised before a record's fields are printed, so the count only chooses between the two
	 * messages. An exception while iterating is traced, and whatever was already printed stays
	 * written. The result still reads "ALL COLLECTIONS PRINTED" if at least one record had been
	 * read before the failure.
	 */
	public static String printCollections(PrintWriter pwriter){
		String result = "ALL COLLECTIONS PRINTED";
		EntityCursor<Collection> eCursor = null;
		Iterator<Collection>  entityIterator = null;

		int collCnt = 0;

		try{
			// The cursor holds database resources until it is closed, which is why the close sits
			// in the finally block.
			eCursor = DbManager.getInstance().getAllEntities(Collection.class).entities();
			entityIterator = eCursor.iterator();
			while(entityIterator.hasNext()){
				Collection collection = entityIterator.next();
				collCnt++;	
				pwriter.println("######################################");
				pwriter.println("CollectionId: "+collection.getCollectionId());
				pwriter.println("TFAVersion: "+collection.getTFAVersion());
				pwriter.println("TFABuildId: "+collection.getTFABuildId());
				pwriter.println("Manual Collection: "+collection.isManual());
				pwriter.println("RequestUser: "+collection.getRequestUser());
				pwriter.println("MasterHost: "+collection.getMasterHost());
				pwriter.println("NodeList: "+collection.getNodeList());
				pwriter.println("Collection Name: "+collection.getTag());
				pwriter.println("ZipFileName: "+collection.getZipFileName());
				pwriter.println("DiagcollectLog: "+collection.getDiagcollectLog());
				pwriter.println("ComponentList: "+collection.getComponentList());
				pwriter.println("StartTime: "+collection.getStartTime());
				pwriter.println("EndTime: "+collection.getEndTime());
				pwriter.println("FilesInRange: "+collection.getFilesInRange());
				pwriter.println("SizeOfFilesInRange: "+collection.getSizeOfFilesInRange());
				pwriter.println("SizeOfExtraFiles: "+collection.getSizeOfExtraFiles());
				pwriter.println("SizeOfFilesBeforeZip: "+collection.getSizeOfFilesBeforeZip());
				pwriter.println("ZipFileSize: "+collection.getZipFileSize());
				pwriter.println("NumTrimmedFiles: "+collection.getNumTrimmedFiles());
				pwriter.println("TrimSavings: "+collection.getTrimSavings());
				pwriter.println("CollectionTime: "+collection.getCollectionTime());
				pwriter.println("Collection Score: "+collection.getScore());
			}
		}catch(Exception e){
			Output.printTrace("Exception: in print collections", 1);	
		}finally {
			// eCursor stays null when opening the cursor fails, so this check keeps close from
			// throwing inside finally.
			if (eCursor != null) {
				eCursor.close();
			}
		}

		// With an empty store the loop never runs and collCnt stays 0, so the caller gets "NO
		// COLLECTIONS TO PRINT".
		if (collCnt == 0) {
			result = "NO COLLECTIONS TO PRINT";
		}
		return result;
	}
	
	/**
	 * Same listing as the writer version but sent to the log file, and it adds the temp directory
	 * field. The return in the catch still runs the finally block, so the cursor is closed on
	 * failure too.
	 */
	public static void printCollections() { 
		EntityCursor<Collection> eCursor = null;
		Iterator<Collection>  entityIterator = null; 
		try { 
			eCursor = DbManager.getInstance().getAllEntities(Collection.class).entities();
			entityIterator = eCursor.iterator();
			while(entityIterator.hasNext()){
				Collection collection = entityIterator.next(); 
				LogFile.writeLog("######################################"); 
				LogFile.writeLog("CollectionId: "+collection.getCollectionId()); 
				LogFile.writeLog("TFAVersion: "+collection.getTFAVersion());  
				LogFile.writeLog("TFABuildId: "+collection.getTFABuildId());  
				LogFile.writeLog("Manual Collection: "+collection.isManual());  
				LogFile.writeLog("RequestUser: "+collection.getRequestUser());  
				LogFile.writeLog("MasterHost: "+collection.getMasterHost());  
				LogFile.writeLog("NodeList: "+collection.getNodeList()); 
				LogFile.writeLog("Collection Name: "+collection.getTag()); 
				LogFile.writeLog("Temp Dir: "+collection.getTempFile()); 
				LogFile.writeLog("ZipFileName: "+collection.getZipFileName()); 
				LogFile.writeLog("DiagcollectLog: "+collection.getDiagcollectLog()); 
				LogFile.writeLog("ComponentList: "+collection.getComponentList()); 
				LogFile.writeLog("StartTime: "+collection.getStartTime()); 
				LogFile.writeLog("EndTime: "+collection.getEndTime()); 
				LogFile.writeLog("FilesInRange: "+collection.getFilesInRange()); 
				LogFile.writeLog("SizeOfFilesInRange: "+collection.getSizeOfFilesInRange()); 
				LogFile.writeLog("SizeOfExtraFiles: "+collection.getSizeOfExtraFiles()); 
				LogFile.writeLog("SizeOfFilesBeforeZip: "+collection.getSizeOfFilesBeforeZip()); 
				LogFile.writeLog("ZipFileSize: "+collection.getZipFileSize()); 
				LogFile.writeLog("NumTrimmedFiles: "+collection.getNumTrimmedFiles()); 
				LogFile.writeLog("TrimSavings: "+collection.getTrimSavings()); 
				LogFile.writeLog("CollectionTime: "+collection.getCollectionTime()); 
				LogFile.writeLog("Collection Score: "+collection.getScore());
			} 
		} catch (Exception e) { 
			Output.printTrace("Exception: in print collections", 1);	
			return; 
		} finally { 
			if (eCursor != null) { 
				eCursor.close(); 
			} 
		} 
	}

	/**
	 * Returns "SUCCESS" only when a local thread group was found for collectionId. The remote stop
	 * requests and the directory cleanup run either way, and their failures are only reported to
	 * pwriter or the trace, never reflected in the result.
	 */
	public static String stopCollection(String collectionId, PrintWriter pwriter) {
		String result = "FAILED";

		try {
			ThreadGroup group = ThreadUtilities.getThreadGroup(collectionId);
			if (group != null) {
				Output.printTrace("ThreadGroup:" + group.getName(), 3);
				// activeCount is an estimate. enumerate fills at most groupsize slots, so a thread
				// started between the two calls is not interrupted; only the slots it fills are kept.
				int groupsize = group.activeCount();
				Output.printTrace("ThreadGroup activeCount" + groupsize, 3);
				Thread[] thArray = new Thread[groupsize];
				// copyOf trims the array to the count enumerate returns, so the loop sees no null
				// slots; for example, activeCount 5 with only 3 threads still alive gives a
				// 3-element array.
				thArray = Arrays.copyOf(thArray, group.enumerate(thArray));

				// loop over all threads

				for (Thread t : thArray) {
					Output.printTrace("Active:" + t.getName(), 3);
					// Do not interrupt inventory threads
					if (!t.getName().startsWith("Inventory")) {
						// interrupt only sets the thread's interrupt status; a thread stops only
						// if its own code checks that status or is blocked in an interruptible
						// call.
						t.interrupt();
					}
				}

				result = "SUCCESS";
			} else {
				pwriter.println("Could not find any collection running with CollectionId: " + collectionId);
			}

			// stop the remote threads
			Collection coll = new CollectionDA().pIdx.get(collectionId);
			String tag = null;
			String tmpDir = null;
			if (coll != null) {
				Set<String> nodes = coll.getNodeList();
				if (nodes != null) {
					String host = "";
					String request = "";
					String trustStore = Properties.getInstance().trustStore;
					String trustStorePassword = Properties.getInstance().trustStorePassword;
					SSLSocket socket = null;

					String localhostName = (new Host().getHostname()).trim();
					EntityCursor<Host> hcursor = null;
					for (Iterator<String> itt = nodes.iterator(); itt.hasNext();) {
						host = itt.next();
						// the local node has already been stopped above
						if (!host.equals(localhostName)) {
							try {
								Output.printTrace("Making Socket connection to :" + host, 3);

								// A null socket means no connection; the node is reported as
								// failed and the loop moves to the next node.
								socket = SocketManager.getSecureSocketConnection(host.trim(),
										Global.getSocketPort(), trustStore, trustStorePassword);
								if (socket == null) {
									Output.printTrace("CollectionManger: Unable to connect to " + host
											+ " to stop collection: " + collectionId, 1);
									pwriter.println("Failed to connect to " + host
											+ " to stop collection: " + collectionId);
									continue;
								}
								// Request line format is "<local
								// host>:stopcollection:<collectionId>", for example
								// "nodeA:stopcollection:42".
								request = localhostName + ":" + "stopcollection" + ":" + collectionId;
								Output.printTrace("Remote Request: " + request, 3);
								// Autoflush is on, so println pushes the request out before the
								// socket is closed a few lines below. No reply is read.
								PrintWriter socketOut = new PrintWriter(socket.getOutputStream(), true);
								//send a request to the remote host to stop collection 
								pwriter.println("Sending request to " + host + " to stop collection: " + collectionId);
								socketOut.println(request);

								if (!socket.isClosed()) {
									socket.close();
								}
							} catch (UnknownHostException e) {
								Output.printTrace("UnknownHostException in sending diagcollect to remote host "
										+ host, 1);
								pwriter.println("Failed to connect to " + host + " to stop collection: " + collectionId);

							} catch (IOException e) {
								Output.printTrace("IOException in sending diagcollect to remote host  "
										+ host, 1);
								pwriter.println("Failed to connect to " + host + " to stop collection: " + collectionId);
							} finally {
								try {
									if (hcursor != null) {
										hcursor.close();
									}
								} catch (DatabaseException cx) {
									Output.printTrace("Exception encountered in closing cursor", 1);
								}
							}
						}
					}
				}
				tag = coll.getTag();
				tmpDir = coll.getTempFile();
			}
			// delete temporary directory
			// introduce a wait of 10sec
			Thread.sleep(10000);
			try {
				if (tag != null) {
					// tag is treated as a directory path; deleteDirectory removes it together with
					// all its contents.
					if (new File(tag).exists()) {
						File dir = new File(tag);
						FileUtils.deleteDirectory(dir);
					}
				}
				if (tmpDir != null) {
					if (new File(tmpDir).exists()) {
						File dir = new File(tmpDir);
						FileUtils.deleteDirectory(dir);
					}
				}
		     }catch(Exception ex) {				  
				  pwriter.println("Could not delete the collection directory for CollectionId: " + collectionId);
				  Output.printTrace("Could not delete the collection directory for CollectionId: " + collectionId,1);
			  }

		} catch (Exception e) {
			Output.printTrace("CollectionManager: Exception in stop Collection for collectionId: " + collectionId
					+ " : " + e.getMessage(), 1);
		}

		return result;
	}

	/**
	 * True only when a thread group exists for the id and its activeCount, which is an estimate,
	 * is above zero.
	 */
	public static boolean isCollectionRunning(String collectionId) {
		ThreadGroup group = ThreadUtilities.getThreadGroup(collectionId);
		if (group != null) {
			Output.printTrace("ThreadGroup:" + group.getName(), 3);
			int groupsize = group.activeCount();
			Output.printTrace("ThreadGroup activeCount" + groupsize, 3);
			if (groupsize > 0)
				return true;
		}
		return false;
	}
}
