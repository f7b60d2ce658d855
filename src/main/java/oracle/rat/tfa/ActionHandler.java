/*
 * Polls the stored actions once a second and starts each REQUESTED one in its own thread. start()
 * marks the action RUNNING and stores it before its thread exists, and the thread stores COMPLETE
 * or FAILED when it ends. The started set and running list are used only by the polling thread,
 * while stopping is read by the action threads to decide whether a failure during shutdown is
 * recorded.
 */
package oracle.rat.tfa;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.util.LogFile;
import oracle.rat.tfa.util.Output;

/**
 * Runs the stored actions: each one REQUESTED is marked RUNNING and run by its name in its own
 * thread (a collection's thread in a ThreadGroup named by its collection id), then marked COMPLETE
 * or FAILED. When interrupted it interrupts the actions still running and waits for them; those
 * keep their RUNNING status, so the next start asks for them again.
 */
public class ActionHandler implements Runnable {

  private static final long POLL_MS = 1000;
  private static final long STOP_WAIT_MS = 10000;

  /**
   * Action ids already started by this handler; add() returning false keeps an action from being
   * started twice when it is read again while still REQUESTED.
   */
  private final Set<String> started = new HashSet<String>();
  private final List<Thread> running = new ArrayList<Thread>();
  private volatile boolean stopping = false;

  public void run() {
    try {
      while (!Thread.currentThread().isInterrupted()) {
        // Drops finished threads so the shutdown loop below only interrupts and joins threads
        // still alive.
        running.removeIf(t -> !t.isAlive());
        for (Action action : Action.getIncompleteActions()) {
          if (action.getStatus().equals("REQUESTED") && started.add(action.getActionId())) {
            start(action);
          }
        }
        Thread.sleep(POLL_MS);
      }
    } catch (InterruptedException e) {
      Output.printTrace("ActionHandler interrupted", 3);
    }
    // Set before the interrupts, so an action that fails because it was interrupted leaves its
    // stored status as it was.
    stopping = true;
    try {
      for (Thread t : running) {
        t.interrupt();
        // Each join waits at most 10 s, so three slow actions can hold shutdown for up to 30 s.
        t.join(STOP_WAIT_MS);
      }
    } catch (InterruptedException e) {
      Output.printTrace("ActionHandler stopped waiting for its actions", 2);
    }
  }

  private void start(final Action action) {
    action.setActionStatus("RUNNING");
    action.store();
    LogFile.writeLog("Running action " + action.getName() + " " + action.getActionId() + " : " + action.getArgs());
    ThreadGroup group = Thread.currentThread().getThreadGroup();
    final DiagCollection collection =
        action.getName().equals("startdiagcollection") ? new DiagCollection(action) : null;
    if (collection != null) {
      // A collection's thread runs in its own daemon group named by the collection id.
      group = new ThreadGroup(collection.getCollectionId());
      group.setDaemon(true);
    }
    Thread t = new Thread(group, new Runnable() {
      public void run() {
        boolean ok = false;
        try {
          if (collection != null) {
            ok = collection.collect();
          } else if (action.getName().equals("runinventory")) {
            new TFAInventoryManager(action).run();
            // The inventory's outcome is read back from the stored InventoryRun status, not from
            // run().
            ok = InventoryRun.getInventoryStatus().equals("COMPLETE");
          } else if (action.getName().equals("runodscan")) {
            LogFile.writeLog("On demand scan found " + new EventScanner(EventScanner.ALL_EVENTS).scan() + " events");
            ok = true;
          } else {
            LogFile.writeLog("Unknown action " + action.getName());
          }
        } catch (Exception e) {
          LogFile.writeLog("Action " + action.getName() + " " + action.getActionId() + " failed : " + e);
        }
        // Examples: interrupted in shutdown with ok false, the status stays RUNNING; ok true in
        // shutdown still stores COMPLETE; an unknown name outside shutdown stores FAILED.
        if (ok || !stopping) {
          action.setActionStatus(ok ? "COMPLETE" : "FAILED");
          action.store();
        }
        LogFile.writeLog("Action " + action.getName() + " " + action.getActionId() + " : " + action.getStatus());
      }
    }, action.getName() + "-" + action.getActionId());
    running.add(t);
    t.start();
  }
}
