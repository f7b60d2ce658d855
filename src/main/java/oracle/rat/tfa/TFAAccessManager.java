/*
 * Keeps the set of names allowed to use TFA in the embedded entity store, keyed by name. Each
 * TFAUser entry records a name, a type of USER or GROUP, and an allowed flag. Adding, blocking and
 * unblocking all write through the private put helper, which replaces any entry with the same
 * name, and lookups trim the name first. Access checks look at the user entry before the group
 * entry, and the remote methods send colon-separated command lines over an SSL socket to TFA on
 * other hosts and read back a status line. Adding a USER also makes an RSA key pair and copies the
 * public key into a per-user directory under the TFA home, which needs the process to run as root.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.apache.commons.io.IOUtils;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFAUserDA;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.TFAUser;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.ssh.KeyGen;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;

/*
   ============================================================================
    Description  : Manage the access to TFA for users and groups
   ============================================================================
*/

public class TFAAccessManager
{

  /** Write list of users who has access to TFA
   *  
   * @param out - PrintWriter
   * @throws DatabaseException
   */
  public static void listTFAUsers(PrintWriter out) throws DatabaseException
  {
    // getAllUsers returns an empty list rather than null when the store cannot be read, so nothing
    // is printed in that case.
    List<TFAUser> user_list = getAllUsers();

    if (user_list != null)
    {
      try
      {
        for (TFAUser tfa_user : user_list)
        {
          // One line per entry in the form name!type!flag; for example, an allowed user oracle of
          // type USER prints oracle!USER!true.
          out.println(tfa_user.getUserName() + "!" + tfa_user.getUserType() + "!" + tfa_user.isAllowed());
        }
      }
      catch (Exception e)
      {
        Output.print("TFAAccessManager: Exception in listTFAUsers: " + e.getMessage());
        e.printStackTrace();
      }
    }
  }

  /**
   * Writes the entity under its user name as primary key; PrimaryIndex.put inserts a new entry or
   * replaces one with the same key, which is how block and unblock persist a changed flag.
   */
  private static void addTFAUser(TFAUser user)
  {
    TFAUserDA userDA = new TFAUserDA();
    userDA.pIdx.put(user);
  }
  
  /** Add user to TFA
   * 
   * @param userName - User to be added
   * @param userType - Can be user or group
   * @param isAllowed - Add the user and allow them to use TFA
   * @return - true if operation succeeds
   */
  public static boolean addTFAUser(String userName, String userType, boolean isAllowed)
  {
    TFAUser tfa_user = new TFAUser(userName, userType, isAllowed);
    boolean addedStatus = false;

    try
    {
      // A name that already exists is overwritten with the new type and flag rather than rejected.
      addTFAUser(tfa_user);
      LogFile.writeLog("TFAAccessManager: Added access to user '" + tfa_user.getUserName() + "'");
      // The status is already true before any keys are made; key creation prints its own errors
      // and does not change the result, and when the process is not root it ends the process
      // instead of returning.
      addedStatus = true;

      // Only entries of type USER get a key pair, and the comparison is case sensitive.
      if (userType.equals("USER")) { createKeysForUser(userName); }     
    }
    catch (Exception e)
    {
      Output.print("TFAAccessManager: Unable to add User '" + tfa_user.getUserName() + "'");
    }
    return addedStatus;
  }

  /** Remove user with given user name
   * 
   * @param userName - User name to be removed 
   * @return - true if operation succeeds
   */
  public static boolean removeTFAUser(String userName)
  {
    TFAUser tfa_user = getTFAUser(userName.trim());
    boolean removedStatus = false;

    if (tfa_user != null)
    {
      // The result of the delete by key is returned and logged together with the name.
      removedStatus = removeTFAUser(tfa_user);
      LogFile.writeLog("TFAAccessManager: Removing access for '" + tfa_user.getUserName() + "', Status : " + removedStatus);
    }
    return removedStatus;
  }

  private static boolean removeTFAUser(TFAUser tfa_user)
  {
    TFAUserDA userDA = new TFAUserDA();
    // PrimaryIndex.delete returns true only if an entry with that key existed and was removed.
    return userDA.pIdx.delete(tfa_user.getUserName());
  }

  /** Block TFA access for given username
   * 
   * @param userName - User name to be blocked
   * @return - true if operation succeeds
   */
  public static boolean blockTFAUser(String userName)
  {
    TFAUser tfa_user = getTFAUser(userName);
    boolean blockStatus = false;

    if (tfa_user != null)
    {
      // The changed copy is written back with put, replacing the stored entry; the result is true
      // for any existing name, even one that was already blocked.
      tfa_user.setAllowed(false);
      addTFAUser(tfa_user);
      blockStatus = true;
      LogFile.writeLog("TFAAccessManager: Access blocked for '" + tfa_user.getUserName() + "', Status : " + blockStatus);
    }
    return blockStatus;
  }

  /** Unblock TFA access for given username
   * 
   * @param userName - User name to be unblocked
   * @return - true if operation succeeds
   */
  public static boolean unblockTFAUser(String userName)
  {
    TFAUser tfa_user = getTFAUser(userName);
    boolean unBlockStatus = false;

    // Unlike blocking, true is returned only when the entry existed and was blocked before, so
    // unblocking an allowed name returns false.
    if ((tfa_user != null) && !tfa_user.isAllowed())
    {
      tfa_user.setAllowed(true);
      addTFAUser(tfa_user);
      unBlockStatus = true;
      LogFile.writeLog("TFAAccessManager: Access unblocked for '" + tfa_user.getUserName() + "', Status : " + unBlockStatus);
    }
    return unBlockStatus;
  }

  private static TFAUser getTFAUser(String userName)
  {
    TFAUserDA userDA = new TFAUserDA();
    // Trims before the lookup, so " oracle " finds the entry stored as oracle; returns null when
    // no entry has that key.
    return userDA.pIdx.get(userName.trim());
  }

  /** Get all users information from DB
   * 
   * @return - List of users with data for each user available
   */
  public static List<TFAUser> getAllUsers()
  {
    List<TFAUser> user_list = new ArrayList<TFAUser>();

    try
    {
      // Opens a cursor over every TFAUser entity in primary key order, which is the order of the
      // name strings.
      EntityCursor<TFAUser> tmp_user_cursor = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAUser.class).entities();

      for (Iterator<TFAUser> it = tmp_user_cursor.iterator(); it.hasNext();)
      {
        TFAUser tfa_user = it.next();
        user_list.add(tfa_user);
      }
      tmp_user_cursor.close();
    }
    catch (Exception e)
    {
      // On an exception the list still holds whatever entries were read before it, possibly none.
      Output.print("TFAAccessManager: Exception in getAllUsers: " + e.getMessage());
      e.printStackTrace();
    }
    return user_list;
  }

  /** Remove all users who has access to TFA
   * 
   * @return - true if operation succeeds
   */
  public static boolean removeAllTFAUsers()
  {
    boolean removedStatus = false;
    Transaction tmp_txn = null;

    try
    {
      // All deletes share one transaction so that they are committed together or aborted together.
      tmp_txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
      CursorConfig pCursorConfig = new CursorConfig();
      // Read-uncommitted lets the cursor read entries without waiting on locks held by other
      // transactions.
      pCursorConfig.setReadUncommitted(true);
      PrimaryIndex<String, TFAUser> tmpUserPrimaryIndex = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAUser.class);

      EntityCursor<TFAUser> tmpUserEntityCursor = tmpUserPrimaryIndex.entities(tmp_txn, pCursorConfig);

      try
      {
        for (Iterator<TFAUser> it = tmpUserEntityCursor.iterator(); it.hasNext();)
        {
          TFAUser tfa_user = it.next();
          LogFile.writeLog("TFAAccessManager: Removing Access for '" + tfa_user.getUserName() + "'");
          // Deletes by key through the index while the cursor is still open over the same entries.
          tmpUserPrimaryIndex.delete(tfa_user.getUserName());
        }
        tmpUserEntityCursor.close();
        // Nulling the cursor and the transaction after closing and committing them keeps the catch
        // block below from closing or aborting them a second time.
        tmpUserEntityCursor = null;
        tmp_txn.commit();
        tmp_txn = null;
        // Set only after the commit succeeds; any failure above aborts the transaction and leaves
        // the result false.
        removedStatus = true;
      }
      catch (Exception e)
      {
        Output.print("TFAAccessManager: Exception in removeAllTFAUsers: " + e.getMessage());
        e.printStackTrace();
        if (tmpUserEntityCursor != null)
        {
          tmpUserEntityCursor.close();
        }
        if (tmp_txn != null)
        {
          tmp_txn.abort();
          tmp_txn = null;
        }
      }
    }
    catch (Exception e)
    {
      // Reached when the transaction cannot be begun or the index or cursor cannot be opened; the
      // result stays false.
      Output.print("TFAAccessManager: Exception in outer removeAllTFAUsers: " + e.getMessage());
      e.printStackTrace();
    }
    return removedStatus;
  }

  /** Add default users and groups from the CRS install parameters to TFA
   * 
   * @return - true if operation succeeds
   */
  public static boolean addDefaultTFAUsers()
  {
    // The path is <crsHome>/crs/install/crsconfig_params.
    File crsConfigParamsFile = new File(Properties.crsHome + File.separator + "crs" + File.separator + "install" + File.separator + "crsconfig_params");
    boolean addStatus = false;

    if (crsConfigParamsFile.exists())
    {
      BufferedReader br = null;
      String currentLine;

      try
      {
        br = new BufferedReader(new FileReader(crsConfigParamsFile.getAbsolutePath()));

        // Each line is read as a KEY=value pair: ORACLE_OWNER gives a user, ORA_DBA_GROUP and
        // ORA_ASM_GROUP give groups, all added as allowed, and other lines are skipped.
        while ((currentLine = br.readLine()) != null)
        {
          if (currentLine.startsWith("ORACLE_OWNER="))
          {
            // 13 is the length of "ORACLE_OWNER=", so the line ORACLE_OWNER=oracle yields oracle;
            // adding it as a USER also makes that user's keys.
            addTFAUser(currentLine.substring(13).trim(), "USER", true);
          }
          else if (currentLine.startsWith("ORA_DBA_GROUP="))
          {
            // 14 is the length of "ORA_DBA_GROUP=", which matches the length of "ORA_ASM_GROUP="
            // used below.
            addTFAUser(currentLine.substring(14).trim(), "GROUP", true);
          }
          else if (currentLine.startsWith("ORA_ASM_GROUP="))
          {
            addTFAUser(currentLine.substring(14).trim(), "GROUP", true);
          }
          // Set for every line read, so the result is true whenever the file has at least one
          // line; the results of the individual adds are not checked.
          addStatus = true;
        }
        br.close();
      }
      catch (FileNotFoundException ex)
      {
        Output.print("TFAAccessManager : FileNotFoundException for " + crsConfigParamsFile.getAbsolutePath());
      }
      catch (IOException ex)
      {
        Output.print("TFAAccessManager : IOException in getting default users and groups");
      }
    }
    else
    {
      Output.print("TFAAccessManager: Unable to add default Users and Groups to TFA as file " + crsConfigParamsFile.getAbsolutePath() + " not exist");
    }
    return addStatus;
  }

  /** Check whether username or groupname has access to TFA
   * 
   * @param userName - User's User name
   * @param groupName - User's Group name
   * @return - true if access is allowed
   */
  public static boolean checkUserAccess(String userName, String groupName)
  {
    boolean accessStatus = false;
    // The user's own entry takes precedence: when it exists its flag alone decides, so a blocked
    // user is refused even if their group is allowed.
    TFAUser tfa_user = getTFAUser(userName);

    if (tfa_user != null)
    {
      if (tfa_user.isAllowed()) accessStatus = true;
    }
    else
    {
      // The group entry is consulted only when there is no entry for the user name at all.
      tfa_user = getTFAUser(groupName);

      if ((tfa_user != null) && (tfa_user.isAllowed()))
      {
        accessStatus = true;
      }
    }

    Output.printTrace("TFAAccessManager: Checking access for '" + userName + "' : '" + groupName + "',  Access Status :" + accessStatus, 3);
    return accessStatus;
  }

  /** Check access to TFA for remote host
   * 
   * @param targetNode - Remote host
   * @param userName - Remote host username
   * @param groupName - Remote host groupname
   * @return - true if access is allowed
   */
  public static boolean checkUserAccessOnRemote(String targetNode, String userName, String groupName)
  {
    BufferedReader in = null;
    PrintWriter out = null;
    String readLine = null;
    // Hostname of this machine, compared below to avoid a remote call to itself.
    String localHost = new Host().getHostname().trim();
    SSLSocket tfaSocket = null;

    String trustStore = Properties.getInstance().trustStore;
    String trustStorePassword = Properties.getInstance().trustStorePassword;

    boolean user_allowed = false;

    try
    {
      // Sent as one line of the form target:checktfaaccess:user:group, for example
      // node2:checktfaaccess:oracle:dba; the first field is the target host's own name.
      String commandString = targetNode + ":" + "checktfaaccess" + ":" + userName + ":" + groupName;

      // The comparison is exact and case sensitive, and for the local host the result is false
      // without consulting the local store.
      if (targetNode.equals(localHost)) { return user_allowed; }

        Output.printTrace("Making Socket connection to :" + targetNode, 3);

        // Connects to the TFA socket port on the target using the configured trust store; a null
        // socket means the connection failed.
        tfaSocket = SocketManager.getSecureSocketConnection(targetNode.trim(), Global.getSocketPort(), trustStore, trustStorePassword);

        if (tfaSocket == null)
        {
          Output.print("Connection refused! " + targetNode);
          return user_allowed;
        }

        // Auto-flush is on, so println sends the command line at once.
        out = new PrintWriter(tfaSocket.getOutputStream(), true);

        out.println(commandString);
        in = new BufferedReader(new InputStreamReader(tfaSocket.getInputStream()));

        // Lines other than SUCCESS and FAILED are traced and skipped; if the stream ends without
        // either, the result stays false.
        while ((readLine = in.readLine()) != null)
        {
          Output.printTrace("checkUserAccessOnRemote: From " + targetNode + " : " + readLine, 3);

          if (readLine.equals("SUCCESS"))
          {
            user_allowed = true;
            break;
          }
          else if (readLine.equals("FAILED"))
          {
            user_allowed = false;
            break;
          }
        }
        in.close();

        if (!tfaSocket.isClosed())
        {
          tfaSocket.close();
        }
      
    }
    catch (UnknownHostException e)
    {
      Output.printTrace("Unknown Host: " + targetNode, 1);
    }
    catch (IOException e)
    {
      Output.printTrace("Unable to communicate with Host : " + targetNode, 1);
      Output.print("TFAAccessManager : IOException in checkUserAccessOnRemote");
    }
    finally
    {
      // Closes the socket on every path, including the early returns and exceptions; closing a
      // socket that is already closed has no effect.
      IOUtils.closeQuietly(tfaSocket);
    }
    return user_allowed;
  }

  /** Restore all TFA users
   * 
   * @return - true if operation succeeds
   */
  public static boolean resetTFAUsers()
  {
    boolean resetStatus = false;

    try
    {
      // Existing entries are removed first; defaults are added only when the removal committed,
      // and the result is then that of the re-add.
      resetStatus = removeAllTFAUsers();  
      
      if(resetStatus) 
      {
        resetStatus = addDefaultTFAUsers();
      }            
    }
    catch (Exception e)
    {
      Output.print("TFAAccessManager: Unable to restore TFA Users");
    }
    return resetStatus;
  }

  /** Execute an action on all remote hosts
   * 
   * @param command - Command to be executed
   * @param out - PrintWriter
   * @param commandArg - Command argument
   * @param successMessage - Success response
   * @param failureMessage - Failure response
   */
  public static void performActionsInRemoteNodes(String command, PrintWriter out, String commandArg, String successMessage, String failureMessage)
  {
    BufferedReader in = null;
    PrintWriter outS = null;
    String fromServer = null;
    String targetNode = null;
    // The local host name is both the first field of the command line and the host skipped in the
    // loop below.
    String localHost = new Host().getHostname().trim();
    SSLSocket tfaSocket = null;
    EntityCursor<TFAHost> cursor = null;

    String trustStore = Properties.trustStore;
    String trustStorePassword = Properties.trustStorePassword;
    CursorConfig pCursorConfig = new CursorConfig();
    // Reads the host list without waiting on locks held by writers.
    pCursorConfig.setReadUncommitted(true);

    try
    {
      // Cursor over every stored TFA host, opened with no transaction.
      cursor = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAHost.class).entities(null, pCursorConfig);
      // Each host receives localhost:argument:command on one line; for example, local host node1
      // and argument oracle give node1:oracle: followed by the command.
      String commandString = localHost + ":" + commandArg.trim() + ":" + command;

      for (Iterator<TFAHost> it = cursor.iterator(); it.hasNext();)
      {
        TFAHost tfaHost = it.next();
        targetNode = tfaHost.getHostname();

        //Ignore localHost
        if (targetNode.equalsIgnoreCase(localHost)) continue;

          // Host names are matched to the local host ignoring case; every other stored host is
          // contacted in turn.
          Output.printTrace("Making Socket connection to :" + targetNode, 3);

          tfaSocket = SocketManager.getSecureSocketConnection(targetNode.trim(), Global.getSocketPort(), trustStore, trustStorePassword);

          // A failed connection is reported on the caller's writer, and the remaining hosts are
          // still tried.
          if (tfaSocket == null)
          {
            out.println("TFAAccessManager" + " : Connection refused!" + targetNode);
            continue;
          }

          outS = new PrintWriter(tfaSocket.getOutputStream(), true);

          outS.println(commandString);
          in = new BufferedReader(new InputStreamReader(tfaSocket.getInputStream()));

          // Reading stops at DONE or at the first line beginning with either status text; other
          // lines are skipped, and the outcome is only traced, never written to the caller.
          while ((fromServer = in.readLine()) != null)
          {
            if (fromServer.equals("DONE")) /* stop reading once the remote host reports it is done */
            {
              Output.printTrace("TFAAccessManager: Status from " + targetNode + " : " + fromServer, 3);
              break;
            }
            
            // startsWith lets a status line carry extra text after the expected prefix; both
            // prefixes are trimmed first.
            if (fromServer.startsWith(successMessage.trim()) || fromServer.startsWith(failureMessage.trim()))
            {
              Output.printTrace("TFAAccessManager: Status from " + targetNode + " : " + fromServer, 3);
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
      Output.printTrace("TFAAccessManager : Don't know about host: " + targetNode, 1);
    }
    catch (IOException e)
    {
      Output.printTrace("TFAAccessManager : Couldn't get I/O for the connection to Host : " + targetNode, 1);
      Output.print("TFAAccessManager : IOException in performActionsInRemoteNodes");
    }
    finally
    {
      try
      {
        // Closes the last socket opened and the host cursor; an exception while closing, including
        // a null cursor when it was never opened, is printed rather than thrown.
        IOUtils.closeQuietly(tfaSocket);
        cursor.close();
      }
      catch (Exception e)
      {
        Output.print("TFAAccessManager : Exception while closing the cursor in performActionsInRemoteNodes");
      }
    }
  }

  /** Create keys for every user that does not have them yet
   * 
   */
  public static void createKeysForUser()
  {
    // Walks every stored entry and makes keys only for USER entries whose private key file is
    // missing, so a second run skips users that already have keys.
    List<TFAUser> user_list = TFAAccessManager.getAllUsers();

    for (TFAUser tmp_user : user_list)
    {
      if (tmp_user.getUserType().equals("USER"))
      {
        String tmpUserName = tmp_user.getUserName();
        // Private key path <internalDir>/.root/<user>_mykey.rsa.
        String keyLocation = Properties.getInstance().internalDir + File.separator + ".root" + File.separator + tmpUserName + "_mykey.rsa";
        File keyFile = new File(keyLocation);

        //Creating key for Tmp user        
        if (!keyFile.exists())
        {
          createKeysForUser(tmpUserName);
        }
      }
    }
  }

  /** Create required keys for given user
   * 
   * @param tmpUserName - username for which keys are to be created
   */
  private static void createKeysForUser(String tmpUserName)
  {
    String cur_user = System.getProperty("user.name");

    // Key files are written and chowned as root; for any other user it prints a message and DONE,
    // then ends the whole process with status 0, so nothing after this call runs.
    if (!cur_user.equals("root"))
    {
      System.out.println("User '" + cur_user + "' do not have permissions to run add user.");
      System.out.println("DONE");
      System.exit(0);
    }

    // Keys are kept in <tfaHome>/internal/.root, which is created with mode 700 when absent.
    String secRoot = Properties.getInstance().tfaHome + File.separator + "internal" + File.separator + ".root";
    String keyLocation = secRoot + File.separator + tmpUserName + "_mykey.rsa";

    File secDir = new File(secRoot);

    if (!secDir.exists())
    {
      secDir.mkdirs();
      try
      {
        Runtime.getRuntime().exec(new String[] { "chmod", "700", secRoot });
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    KeyGen keygen = new KeyGen();
    // The public key is expected at the same path with .pub appended, as the lines below use it.
    keygen.generateKeyFiles("rsa", keyLocation, tmpUserName);
    
    String keyLocationPub = secRoot + File.separator + tmpUserName + "_mykey.rsa.pub";
    try
    {
      // Mode 500 gives only the owner read and execute on both key files.
      Runtime.getRuntime().exec(new String[] { "chmod", "500", keyLocation });
      Runtime.getRuntime().exec(new String[] { "chmod", "500", keyLocationPub });
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    // Per-user directory <tfaHome>/.<user> that receives a copy of the public key.
    String tfaSecDir = Properties.getInstance().tfaHome + File.separator + "." + tmpUserName;
    File tfaSecDirf = new File(tfaSecDir);

    // id -g -n prints the name of the user's primary group, used as the group for the chown below.
    String[] groupCmd = { "/usr/bin/id", "-g", "-n", tmpUserName };
    Process p;
    String os = System.getProperty("os.name");

    if (os.toLowerCase().equals("sunos"))
    {
      // On SunOS the XPG4 id under /usr/xpg4/bin is used instead.
      groupCmd = new String[] { "/usr/xpg4/bin/id", "-g", "-n", tmpUserName };
    }

    String groupName = "";

    try
    {
      p = Runtime.getRuntime().exec(groupCmd);

      BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

      // Only the first output line is kept as the group name.
      while ((groupName = reader.readLine()) != null)
      {
        break;
      }
      reader.close();
      // Waits for id to finish before its output is used.
      p.waitFor();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    if (!tfaSecDirf.exists())
    {
      tfaSecDirf.mkdirs();
    }
    
    try
    {
      // Each command is waited on, so chown and chmod find the copied key in place.
      // The public key goes to <tfaHome>/.<user>, owned by the user and their primary group.
      Runtime.getRuntime().exec(new String[] { "cp", "-f", keyLocationPub, tfaSecDir }).waitFor();
      Runtime.getRuntime().exec(new String[] { "chown", "-R", tmpUserName + ":" + groupName, tfaSecDir }).waitFor();
      // Mode 700 leaves the directory and the copied key to that user alone.
      Runtime.getRuntime().exec(new String[] { "chmod", "-R", "700", tfaSecDir }).waitFor();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
