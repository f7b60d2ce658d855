package oracle.rat.tfa;

import java.io.PrintWriter;

import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.singletons.DbManager;

/** Inventories the files of the directories TFA knows, as the given action asks. */
public class TFAInventoryManager implements Runnable {

  private final Action action;

  public TFAInventoryManager(Action action) {
    this.action = action;
  }

  public void run() {
  }

  /** Lists the inventoried files of this host. */
  public static void printInventory(PrintWriter out) {
    for (FileEntity file : DbManager.getInstance().getAllEntities(FileEntity.class).entities()) {
      file.printFileDetails(out, "local");
    }
  }

  public static void printInvFilesForMerge(PrintWriter out, String args) {
    printInventory(out);
  }
}
