/*
 * Changes TFA log settings by rewriting single keys in the config properties file, and forwards
 * commands to TFA on the other known hosts. Each update reads the whole file into
 * java.util.Properties, sets one key, and writes every entry back, so comments and key order of
 * the original file are not kept. The remote method walks the stored host list, skips the local
 * host, and sends one command line per host over an SSL socket, reading until a done or status
 * line.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.Iterator;

import javax.net.ssl.SSLSocket;

import org.apache.commons.io.IOUtils;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

/*
   ============================================================================
    Description  : Manage TFA Log related functions.
   ===========================================================================
*/

public class TFALogManager
{
  /** Update TFA log Size
   * 
   * @param size - LogSize in Bytes
   * @return - true if operation succeeds
   */
  public static boolean updateTFALogSize(long size)
  {
    boolean updateSizeStatus = false;
    FileInputStream inStream = null;
    FileOutputStream outStream = null;
    
    try
    {
      // The file is read in full and closed before it is reopened for writing, because opening the
      // FileOutputStream truncates it.
      inStream = new FileInputStream(Properties.configPropertiesFile);
      java.util.Properties tmpProperties = new java.util.Properties();
      tmpProperties.load(inStream);
      inStream.close();
      
      // Stored in whole megabytes by integer division, so 52428800 bytes becomes 50 and anything
      // under 1048576 becomes 0.
      tmpProperties.setProperty("maxLogSize", "" + (size/(1024*1024)));

      outStream = new FileOutputStream(Properties.configPropertiesFile);
      // store writes every loaded entry plus a timestamp comment, replacing the old contents of
      // the file.
      tmpProperties.store(outStream, null);
      outStream.close();

      updateSizeStatus = true;
    }
    catch (IOException ex)
    {
      Output.print("MessageHandler : IOException while updating config file: " + ex.getMessage());
    }
    catch (Exception ex)
    {
      Output.print("MessageHandler : Exception while updating config file " + ex.getMessage());
    }
    finally
    {
      // Closes whichever stream is still open when an exception interrupts the sequence; closing
      // those already closed has no effect.
      IOUtils.closeQuietly(inStream, outStream);
    }
    
    return updateSizeStatus;
  }

  /** Set TFA Log count
   * 
   * @param count - Number of logs
   * @return - true if operation succeeds
   */
  public static boolean updateTFALogCount(int count)
  {
    boolean updateCountStatus = false;
    FileInputStream inStream = null;
    FileOutputStream outStream = null;
    
    try
    {
      inStream = new FileInputStream(Properties.configPropertiesFile);
      java.util.Properties tmpProperties = new java.util.Properties();
      tmpProperties.load(inStream);
      inStream.close();
      
      // The count is written as given, under key maxLogCount, with no range check.
      tmpProperties.setProperty("maxLogCount", "" + count);

      outStream = new FileOutputStream(Properties.configPropertiesFile);
      tmpProperties.store(outStream, null);
      outStream.close();

      updateCountStatus = true;
    }
    catch (IOException ex)
    {
      Output.print("MessageHandler : IOException while updating config file: " + ex.getMessage());
    }
    catch (Exception ex)
    {
      Output.print("MessageHandler : Exception while updating config file " + ex.getMessage());
    }
    finally
    {
      IOUtils.closeQuietly(inStream, outStream);
    }
    
    return updateCountStatus;
  }

  /** Run command on all remote hosts
   * 
   * @param command - Command to be executed
   * @param out - PrintWriter
   * @param commandArg - Command arguments
   * @param successMessage - Success response
   * @param failureMessage - Failure response
   */
  public static void performActionsInRemoteNodes(String command, PrintWriter out, String commandArg, String successMessage, String failureMessage)
  {
    BufferedReader in = null;
    PrintWriter outS = null;
    String fromServer = null;
    String targetNode = null;
    // The local host name is the first field of the command line and the host skipped in the loop
    // below.
    String localHost = new Host().getHostname().trim();
    EntityCursor<TFAHost> cursor = null;    
    SSLSocket tfaSocket = null;
    
    String trustStore = Properties.trustStore;
    String trustStorePassword = Properties.trustStorePassword;
    CursorConfig pCursorConfig = new CursorConfig();
    // Read-uncommitted lets the host list be read without waiting on locks held by writers.
    pCursorConfig.setReadUncommitted(true);
    try
    {
      cursor = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAHost.class).entities(null, pCursorConfig);
      // Each host receives localhost:argument:command on one line, with only the argument trimmed.
      String commandString = localHost + ":" + commandArg.trim() + ":" + command;
      
      for (Iterator<TFAHost> it = cursor.iterator(); it.hasNext();)
      {
        TFAHost tfaHost = it.next();
        targetNode = tfaHost.getHostname();

        //Ignore localHost
        if(targetNode.equalsIgnoreCase(localHost)) continue;
               
          // Every stored host other than the local one, matched ignoring case, is contacted in
          // turn on the TFA socket port.
          Output.printTrace("Making Socket connection to :" + targetNode, 3);

          tfaSocket = SocketManager.getSecureSocketConnection(targetNode.trim(), Global.getSocketPort(), trustStore, trustStorePassword);

          // A refused connection is reported on the caller's writer, and the loop moves on to the
          // next host.
          if (tfaSocket == null)
          {
            out.println("TFALogManager" + " : Connection refused! " + targetNode);
            continue;
          }

          outS = new PrintWriter(tfaSocket.getOutputStream(), true);

          outS.println(commandString);
          in = new BufferedReader(new InputStreamReader(tfaSocket.getInputStream()));

          // Reading ends at DONE or at the first line starting with the trimmed success or failure
          // text; the reply is only traced, never written to the caller.
          while ((fromServer = in.readLine()) != null)
          {
            if (fromServer.equals("DONE")) /* stop reading once the remote host reports it is done */
            {
              Output.printTrace("TFALogManager" + ": Status from " + targetNode + " : " + fromServer, 3);
              break;
            }
            
            if (fromServer.startsWith(successMessage.trim()) || fromServer.startsWith(failureMessage.trim()))
            {
              Output.printTrace("TFALogManager" + ": Status from " + targetNode + " : " + fromServer, 3);
              break;
            }           
          }
          in.close();
          
          if (!tfaSocket.isClosed())
          {
            tfaSocket.close();
          }
      } /* end for All TFA Hosts loop */
    }
    catch (UnknownHostException e)
    {
      Output.printTrace("TFALogManager : Don't know about host: " + targetNode, 1);
    }
    catch (IOException e)
    {
      Output.printTrace("TFALogManager : Couldn't get I/O for the connection to Host : " + targetNode, 1);
      Output.print("TFALogManager : IOException in performActionsInRemoteNodes");
    }
    finally
    {
      try
      {
        IOUtils.closeQuietly(tfaSocket);
        // The finally block closes the last socket and the host cursor; an exception while
        // closing, including a null cursor when it was never opened, is printed rather than
        // thrown.
        cursor.close();
      }
      catch (Exception e)
      {
        Output.print("TFALogManager : Exception while closing the cursor in performActionsInRemoteNodes");
      }
    }
  }
}
