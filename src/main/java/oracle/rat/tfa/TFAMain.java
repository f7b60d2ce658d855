/*
 * Starts the TFA daemon: it takes an exclusive lock on tfa.lock under the home directory, records
 * the process id, registers the host, then starts listener and worker threads whose mix depends on
 * node type, Exadata detection, support mode and the real-time scan setting. The status file is
 * read once before any thread starts and every two seconds afterwards; a first line of "stop"
 * makes main stop the threads it started, wait for the main workers and then the connection
 * acceptor, and leave the polling loop. Once that status check has begun, a finally block rewrites
 * the status file as "stopped" and releases the lock. A JVM shutdown hook releases the lock as
 * well, so whichever runs first does the work. Thread handles are kept in locals so both the stop
 * path and the exception path can reach them.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.List;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.InventoryRunDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.AdrIncident;
import oracle.rat.tfa.entity.AlertClusterEviction;
import oracle.rat.tfa.entity.AlertClusterReconfiguration;
import oracle.rat.tfa.entity.DatabaseGeneralError;
import oracle.rat.tfa.entity.DatabaseParameter;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.util.BogusException;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFASignalHandler;
import oracle.rat.tfa.util.Utilities;

public class TFAMain {

  /**
   * Lock state shared by main, the shutdown hook and unlockFile; unlockFile nulls fileLock after
   * releasing it, so a second call does nothing.
   */
  private static File lockFile;
  private static FileChannel lockChannel;
  private static FileLock fileLock;

  public static void main(String[] args) {
    try {

      String tfa_home;
      // With no arguments the home defaults to a fixed Windows-style path; otherwise args[0] is
      // the home, and args[1] and args[2], when present, are handled further down.
      if(args.length == 0) {
        tfa_home = "C:" + File.separator + "tfa_home" + File.separator;
      } else {
        tfa_home = args[0];
      }

      Thread.currentThread().setName("TFAMain");
      lockFile = new File(tfa_home+File.separator+"tfa.lock");
      // Opening in "rw" mode creates tfa.lock if it does not exist, so the lock attempt has a file
      // to work on.
      lockChannel = new RandomAccessFile(lockFile, "rw").getChannel();

      // tryLock returns at once instead of blocking; null means another process already holds the
      // lock on this file.
      fileLock = lockChannel.tryLock();

      if (fileLock == null) {
       // Lock is being held by another TFAMain
        lockChannel.close();
        Output.printTrace("Only one instance of TFA can run!", 1);
        // Thrown before the inner try begins, so neither its handlers nor its finally block run;
        // main ends with this exception because the outer handler catches only IOException.
        throw new RuntimeException("Only one instance of TFA can run.");
      }
      // Registered only after the lock is held, so the hook has a lock to release on JVM exit even
      // if the finally block below never runs.
      Runtime.getRuntime().addShutdownHook(new ShutdownHook());

      // Both objects are discarded at once; only their construction is needed.
      new Utilities();
      new Output();

      Host host = new Host();
      BufferedReader stinput=null;
      BufferedWriter writer;

      String line;
      String pid=null;
      Thread connAccept=null;
      Thread nonRootConnAccept=null;

      Thread exaVMCheckerThread= null;


      String perlexe;
      Thread jobHandler=null;
      TFAScanningMainRT scanThread=null;
      InstanceMonitor instanceMonitor=null;
      Thread actionHandler=null;
      PeriodicChecker periodicChecker=null;
      RepositoryChecker repositoryChecker=null;
      AddNodesThread addNodesThread=null;
      TFAPurgeManager purgeManager=null;


      // Properties is loaded from tfa_home first; the argument handling further down may then
      // point it at a different properties file.
      Properties prop = Properties.getInstance(tfa_home);
      perlexe = Properties.perlexe;
      try {

        String command = perlexe+" "+tfa_home+File.separator+"bin"+File.separator+"getppid.pl";
        Output.printTrace("Executing command : "+command, 3);
        // The script's output is read to the end and only its last line is kept as the pid; if the
        // script prints nothing or the call fails, pid stays null and the text "null" is logged
        // and written to the pid file.
        Process process = Runtime.getRuntime().exec(command);

        BufferedReader processOutput = new BufferedReader(new InputStreamReader(process.getInputStream()));
        while ((line = processOutput.readLine()) != null) {
          pid = line;
        }

        processOutput.close();
      } catch (Exception e) {
        e.printStackTrace();
      }

      LogFile.writeLog("PID of TFAMain : "+pid);
      Output.print("PID of TFAMain : "+pid);
      try {
        // A failure to write the pid file is printed and startup continues.
        writer = new BufferedWriter(new FileWriter(tfa_home+File.separator+"internal"+File.separator+".pidfile"));
        writer.write(pid+"\n");
        writer.close();
      } catch (IOException e) {
        e.printStackTrace();
      }

      LogFile.writeLog("TFAMain Version : "+Properties.tfaVersion);
      LogFile.writeLog("TFA Build ID : "+Properties.getTFABuildID());
      Output.print("TFA Version: "+Properties.tfaVersion);
      Output.print("TFA Build ID: "+Properties.getTFABuildID());

      Output.print("Operating System: "+System.getProperty("os.name"));
      Output.print("OS Version: "+System.getProperty("os.version"));
      Output.print("OS Architecture: "+System.getProperty("os.arch"));
      Output.print("Java Version: "+System.getProperty("java.version"));
      Output.print("Java Vendor: "+System.getProperty("java.vendor"));
      Output.print("Java Home: "+System.getProperty("java.home"));

      LogFile.writeLog("TFAMain: Starting : "+ Utilities.getDateTime());
      Output.printTrace("TFAMain: Starting : "+ Utilities.getDateTime(), 3);

      TFAHostManager.registerHost(host,tfa_home);

      // Two arguments: args[1] names the properties file. Three arguments: args[2] also replaces
      // the scan file list. Other argument counts leave both as loaded.
      if(args.length==2) {
        Output.printTrace("In the args 2 section", 3);
        String dirFileFull = args[1];
        Output.printTrace("Dir File Full: "+dirFileFull, 3);
        prop.setTfaPropertiesFile(dirFileFull);
        Output.printTrace("File List: "+Properties.scanFileListXml, 3);

      }
      if(args.length==3) {
        Output.printTrace("In the args 3 section", 3);
        String dirFileFull = args[1];
        Output.printTrace("Dir File Full: "+dirFileFull, 3);
        String scanFileList = args[2];
        prop.setTfaPropertiesFile(dirFileFull);
        Properties.setScanFileListXml(scanFileList);
        Output.printTrace("File List: "+Properties.scanFileListXml, 3);
      }

      try {
        // Only the first line is read. An empty file makes readLine return null, so trim throws
        // NullPointerException; that, like a missing file, lands in the generic handler below and
        // ends startup.
        stinput = new BufferedReader( new FileReader(Properties.statusFileName ) );
        stinput.mark(1000);
        String status = stinput.readLine();
        String statuscmp = status.trim();
        // A status of "stop", in any case and ignoring surrounding whitespace, aborts before any
        // signal handler or thread starts; BogusException goes to a handler that only logs, and
        // then to the finally block.
        if(statuscmp.equalsIgnoreCase("stop"))
          throw new BogusException();
        stinput.close();

        TFASignalHandler.install("TERM");
        TFASignalHandler.install("ALRM");
        TFASignalHandler.install("INT");

        Output.print("Starting the Connection Acceptor thread...");
        connAccept = new Thread(new ConnectionAcceptor(),"ConnAcceptor");
        connAccept.start();

        Output.print("Starting the Non Root Connection Acceptor thread...");
        nonRootConnAccept = new Thread(new NonRootConnectionAcceptor(),"NonRootConnAcceptor");
        nonRootConnAccept.start();


        Output.print("Reading tfa_directories.txt...");
        // Runs synchronously, so the directory list is loaded before the inventory check and
        // before the worker threads start.
        readDirectoriesFile();
        Output.print("Done reading tfa_directories.txt in TFAMain");

        InventoryRunDA invRunDA = new InventoryRunDA();
        Output.printTrace("Checking if inventory run exists for this host already : "+invRunDA.pIdx.get(host.getHostname()), 3);

        // The inventory run record is looked up by hostname in the data accessor's index.
        InventoryRun invRun = invRunDA.pIdx.get(host.getHostname());

        if(invRun==null) {

          InventoryRun newInvRun = new InventoryRun(host.getHostname());
          Output.printTrace("Creating new Inventory Run Record for this host", 3);
          Output.print("Creating new Inventory Run Record for this host");
          Output.print("status of invRun object in TFAMain : "+newInvRun.getStatus());
          newInvRun.store();
        } else {
          // on restarting TFAMain, update the status of previously started inventory run that is still running to failed
          Output.printTrace("Inventory Run already exists : "+invRun.isRunning()+" "+invRun.getStatus(), 3);
          // The stored status is overwritten only when the record is still marked running;
          // finished or failed records are left as they are.
          if (invRun.isRunning()) {
            Output.printTrace("Previously started Inventory Run is still RUNNING. Updating status as FAILED.", 2);
            invRun.setStatusFailed("INTERRUPTED");
            invRun.store();
            Output.printTrace("After updation, status = "+invRun.getStatus(), 3);
          }
        }

        actionHandler = new Thread(new ActionHandler(),"ActionHandlerThread");
        actionHandler.start();
        repositoryChecker = new RepositoryChecker();
        repositoryChecker.start();
        // The thread is also registered in Global, but the stop path below uses the local
        // reference.
        Global.setRepositoryCheckerThread(repositoryChecker);

        if(Properties.isExadata()) {
          Thread cellThread = new Thread(new CellDiscoveryThread(),"CellDiscoveryThread");
          cellThread.start();
        }

        // The ODA and Exadata Dom0 node types get no periodic checker, add-nodes thread, instance
        // monitor or real-time scanner; for them these locals stay null, which is why the stop and
        // exception paths check for null.
        if(!Properties.getInstance().getNodeType().equals("ODADom0") && !Properties.getInstance().getNodeType().equals("ExadataDom0")){
          periodicChecker = new PeriodicChecker();
          periodicChecker.start();
          Global.setPeriodicCheckerThread(periodicChecker);
          addNodesThread = new AddNodesThread();
          addNodesThread.setName("AddNodesThread");
          addNodesThread.start();
          Global.setAddNodesThread(addNodesThread);

          // The instance monitor and the real-time scanner start only outside support mode and
          // only when real-time scanning is on.
          if (!Properties.isSupportMode && Global.isRtScanOn()) {
            instanceMonitor = new InstanceMonitor();
            instanceMonitor.start();
            Output.printTrace("Starting RT Scanner in TFAMain", 3);
            scanThread = new TFAScanningMainRT(args);
            scanThread.start();
            Global.setRtScanThread(scanThread);
            Global.setRtScanRunning(true);
          }
        }
        // These node-type checks are independent of the one above; each starts one extra thread,
        // and only the Exadata Dom0 thread is kept in a local so it can be interrupted later.
        if(Properties.getInstance().getNodeType().equals("ODADom0")){
          Output.print("Setting ODADom0");
          Thread ci = new Thread(new PrivateConnAcceptor(),"PrivateConnAcceptor");
          ci.start();
        }
        if(Properties.getInstance().getNodeType().equals("ODAVMGuest")){
          Thread ci = new Thread(new ODAChecker(),"ODAChecker");
          ci.start();
        }
        if(Properties.getInstance().getNodeType().equals("ExadataDom0")){
          exaVMCheckerThread = new Thread(new ExadataVMChecker(),"ExadataVMChecker");
          exaVMCheckerThread.start();
        }

        // Actions left incomplete by an earlier run are set back to REQUESTED and stored again;
        // the size check only skips an empty loop.
        List<Action> actions=Action.getIncompleteActions();
        if(actions.size() > 0)
        {
          for(Action action : actions)
          {
            action.setActionStatus("REQUESTED");
            action.store();
          }
        }

        // Stored data is no longer valid: clear it and run a fresh inventory
        if(Global.invalidateBDB) {
          // The fresh inventory and the deletion of the other stored records happen only if
          // deleting all file entities succeeds; the flag is cleared in either case, so a failed
          // delete is not retried in this run.
          boolean ret = FileEntity.deleteAllFileEntities();

          if(ret) {
            Action action = new Action("runinventory", "localhost", "tfactl","");
            TFAInventoryManager invMgr = new TFAInventoryManager(action);
            Thread th = new Thread(invMgr, "InventoryThread");
            // Global keeps both the runnable and its thread.
            Global.inventoryManagerThread = invMgr;
            Global.inventoryThread = th;
            Output.print("Inventory Thread starting on Host : "+new Host().getHostname());
            th.start();

            InstanceStartup.deleteAllStartups();
            InstanceShutdown.deleteAllShutdowns();
            DatabaseParameter.deleteAllDatabaseParameters();
            DatabaseGeneralError.deleteAllDatabaseErrors();
            AlertClusterEviction.deleteAllClusterEvictions();
            AlertClusterReconfiguration.deleteAllClusterReconfigurartions();
            Generic.deleteAllGenerics();
            AdrIncident.deleteAllADRIncidents();
          }
          Global.invalidateBDB = false;
        }

        purgeManager = new TFAPurgeManager();
        purgeManager.setName("TFAPurgeManager");
        purgeManager.start();

        // For GI installs, SecureTFA is started only when server.jks is missing from the TFA home.
        if(Properties.installType.equals("GI")){
          String keyStorePath = Properties.tfaHome + "/server.jks";
          if(!(new File(keyStorePath).exists())){
            SecureTFA secTFA = new SecureTFA();
            secTFA.start();
          }
        }
        String propFileName = Properties.internalDir+File.separator+"ssl.properties";
        // User keys are created only when ssl.properties exists in the internal directory.
        if(new File(propFileName).exists()){
          TFAAccessManager.createKeysForUser();
        }
        // Polls the status file every two seconds; the loop ends only through the break after a
        // completed stop or through an exception.
        while(true) {
          stinput = new BufferedReader( new FileReader(Properties.statusFileName ) );
          status = stinput.readLine();
          stinput.close();
          statuscmp = status.trim();
          if(statuscmp.equalsIgnoreCase("stop")) {
            Output.printTrace("Shutting down TFAMain and all TFA threads...",1);
            Output.print("Shutting down TFAMain and all TFA threads...");

            // If the local scanner was never started or has died, the scanner registered in Global
            // is checked instead; this covers a scanner that was replaced after startup.
            if((scanThread != null) && (scanThread.isAlive())){
              Output.printTrace("Interrupting scanThread from TFAMain", 3);
              scanThread.stopRTScanner();
            }
            else {
              scanThread = Global.getRtScanThread();
              if((scanThread != null) && (scanThread.isAlive())){
                Output.printTrace("Interrupting scanThread from TFAMain - restarted", 3);
                scanThread.stopRTScanner();
              }
            }
            if((instanceMonitor != null) && (instanceMonitor.isAlive())){
              Output.printTrace("Interrupting instanceMonitor from TFAMain", 3);
              instanceMonitor.stopInstanceMonitor();
            }
            // actionHandler and repositoryChecker are always assigned before the loop is reached,
            // so they are used here without null checks.
            if(actionHandler.isAlive()){
              Output.printTrace("Interrupting ActionHandlerThread from TFAMain", 3);
              actionHandler.interrupt();
            }
            Output.printTrace("Stopping repositoryChecker from TFAMain", 3);
            // The stop flag is set before the interrupt, and set again if the thread is still
            // alive afterwards.
            repositoryChecker.stopRepositoryThread();
            repositoryChecker.interrupt();
            if(repositoryChecker.isAlive()){
              Output.printTrace("Interrupting repositoryChecker from TFAMain", 3);
              repositoryChecker.stopRepositoryThread();
            }
            if(periodicChecker != null) {
              Output.printTrace("Stopping periodicChecker from TFAMain", 3);
              periodicChecker.stopPeriodicChecker();
              periodicChecker.interrupt();
              if(periodicChecker.isAlive()){
                Output.printTrace("Interrupting PeriodicChecker from TFAMain", 3);
                periodicChecker.stopPeriodicChecker();
              }
            }
            if(addNodesThread != null){
              Output.printTrace("Stopping addNodesThread from TFAMain", 3);
              addNodesThread.interrupt();
            }
            if(exaVMCheckerThread != null) {
              Output.printTrace("Stopping exaVMCheckerThread from TFAMain", 3);
              exaVMCheckerThread.interrupt();
            }
            Output.printTrace("Stopping TFAPurgeManager from TFAMain", 3);
            purgeManager.stopThread();
            if(purgeManager.isAlive()){
              Output.printTrace("Interrupting TFAPurgeManager from TFAMain", 3);
              purgeManager.interrupt();
            }

            if(nonRootConnAccept.isAlive()){
              Output.printTrace("Interrupting NonRoot Connection Acceptor Thread from TFAMain", 3);
              nonRootConnAccept.interrupt();
            }

            try {
              // Waits in one-second steps for the scanner, action handler, periodic checker,
              // repository checker and add-nodes thread. The non-root acceptor is only reported
              // here, and the instance monitor, Exadata VM checker and purge manager are not
              // waited for.
              while((scanThread != null && scanThread.isAlive()) || actionHandler.isAlive() ||
                  (periodicChecker != null && periodicChecker.isAlive()) || repositoryChecker.isAlive() ||
                  (addNodesThread!= null && addNodesThread.isAlive())) {
                if((scanThread != null) && (scanThread.isAlive())) { Output.printTrace("scanThread thread Still running", 3); }
                if(actionHandler.isAlive()) { Output.printTrace("actionHandler thread Still running", 3); }
                if((periodicChecker!=null) && (periodicChecker.isAlive())) { Output.printTrace("periodicChecker thread Still running", 3); }
                if(repositoryChecker.isAlive()) { Output.printTrace("repositoryChecker thread Still running", 3); }
                if((addNodesThread!=null) && (addNodesThread.isAlive())) { Output.printTrace("addNodesThread Still running", 3); }
                if((nonRootConnAccept != null) && (nonRootConnAccept.isAlive())) { Output.printTrace("Non Root COnnection Acceptor Still running", 3); }
                Thread.sleep(1000);
              }
              // The connection acceptor is interrupted only after the workers above have ended,
              // and is then waited for in the same one-second steps.
              if(connAccept.isAlive()){
                Output.printTrace("Interrupting Connection Acceptor Thread from TFAMain", 3);
                connAccept.interrupt();
              }
              while (connAccept.isAlive()) {
                if(connAccept.isAlive()) { Output.printTrace("connAcceptor thread Still running", 3); }
                Thread.sleep(1000);
              }
              break;

            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          }
          Thread.sleep(2000);
        }

      } catch (BogusException e) {
        Output.printTrace("Entered code with Stop flag set - exitting immediately", 2);
      } catch (Exception e) {
        // Any other failure after the status check ends TFAMain. Each thread that was started and
        // is still alive is stopped, with null checks because the failure may come before a thread
        // was created. None of these threads is waited for.
        e.printStackTrace();

        if((scanThread != null) && (scanThread.isAlive())) {
          Output.printTrace("Interrupting scanThread Due to caught Exception in Main TFAMain Block", 2);
          scanThread.stopRTScanner();
        }
        if((actionHandler != null) && actionHandler.isAlive()) {
          Output.printTrace("Interrupting actionHandler Due to caught Exception in Main TFAMain Block", 2);
          actionHandler.interrupt();
        }
        if((periodicChecker != null) && (periodicChecker.isAlive())) {
          Output.printTrace("Interrupting periodicChecker Due to caught Exception in Main TFAMain Block", 2);
          periodicChecker.stopPeriodicChecker();
          periodicChecker.interrupt();
        }
        if((instanceMonitor != null) && instanceMonitor.isAlive()) {
          Output.printTrace("Interrupting instanceMonitor Due to caught Exception in Main TFAMain Block", 2);
          instanceMonitor.stopInstanceMonitor();
        }
        if((addNodesThread != null) && addNodesThread.isAlive()) {
          Output.printTrace("Interrupting addNodesThread Due to caught Exception in Main TFAMain Block", 2);
          addNodesThread.interrupt();
        }
        if((exaVMCheckerThread != null) && exaVMCheckerThread.isAlive()) {
          Output.printTrace("Interrupting exaVMCheckerThread Due to caught Exception in Main TFAMain Block", 2);
          exaVMCheckerThread.interrupt();
        }
        if((purgeManager != null) && purgeManager.isAlive()) {
          Output.printTrace("Interrupting TFAPurgeManager Due to caught Exception in Main TFAMain Block", 2);
          purgeManager.stopThread();
          purgeManager.interrupt();
        }
        if((repositoryChecker != null) && repositoryChecker.isAlive()) {
          Output.printTrace("Interrupting repositoryChecker Due to caught Exception in Main TFAMain Block", 2);
          repositoryChecker.stopRepositoryThread();
        }
        if((connAccept != null) && connAccept.isAlive()) {
          Output.printTrace("Interrupting ConnAccept Thread  Due to caught Exception in Main TFAMain Block", 2);
          connAccept.interrupt();
        }
        if((nonRootConnAccept != null) && nonRootConnAccept.isAlive()) {
          Output.printTrace("Interrupting NonRoot Connection Acceptor Thread Due to caught Exception in Main TFAMain Block", 2);
          nonRootConnAccept.interrupt();
        }
        if((jobHandler != null) && jobHandler.isAlive()) {
          Output.printTrace("Interrupting jobHandler Thread  Due to caught Exception in Main TFAMain Block", 2);
          jobHandler.interrupt();
        }



      } finally {
        // Runs on every exit from the block above, including the early "stop" exit and the
        // exception path.
        if(stinput!=null)
        {
          try {
            stinput.close();
          } catch (IOException e) {
            Output.printTrace("failed to close inputstream",2);
          }
        }
        try {
          // Overwrites the whole status file with "stopped"; a write failure is printed and the
          // lock is still released below.
          writer = new BufferedWriter(new FileWriter(Properties.statusFileName));
          writer.write("stopped");
          writer.newLine();
          writer.close();
        } catch (IOException e) {
          e.printStackTrace();
        }

        LogFile.writeLog("TFAMain: Completed : " + Utilities.getDateTime());
        Output.printTrace("TFAMain: Completed : " + Utilities.getDateTime(),3);

        try {
          // Pauses five seconds before releasing the lock; the release sits in its own finally, so
          // it happens even if the sleep is interrupted.
          Thread.sleep(5000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        finally {
          unlockFile();
        }

      }
    } catch (IOException e) {
      // Catches an IOException from opening, locking or closing the lock channel before the main
      // block starts.
      e.printStackTrace();
    }
  }

  /**
   * Reads Properties.tfaDirectoriesFile line by line and passes each line containing DIAGDEST to
   * TFADirectoryManager; other lines are ignored, and an IOException is printed and stops the
   * reading.
   */
  static void readDirectoriesFile() {
    try
    {
      Output.printTrace("Reading File: "+ Properties.tfaDirectoriesFile,3);
      BufferedReader dirFP = null;
      dirFP = new BufferedReader(new FileReader(Properties.tfaDirectoriesFile));
      String line = "";
      while (( line  = dirFP.readLine()) != null)
      {
        if (line.contains("DIAGDEST"))
        {
          TFADirectoryManager.addFromFileLine(line);
        }
      }
      dirFP.close();
    } catch (IOException e) {
      e.printStackTrace();
    }

  }

  /**
   * Runs at JVM exit and releases the lock when main's finally block has not already done so.
   */
  private static class ShutdownHook extends Thread {
    public void run() {
      unlockFile();
    }
  }

  /**
   * Releases the lock, closes the channel, deletes tfa.lock and then nulls fileLock, so a repeat
   * call is a no-op; if release or close throws, the trace is printed and fileLock stays set.
   */
  private static void unlockFile() {
    try {
      if (fileLock != null) {
        fileLock.release();
        lockChannel.close();
        lockFile.delete();
        fileLock = null;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

}
