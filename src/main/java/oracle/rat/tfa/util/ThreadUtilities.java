/*
 * Finds thread groups by name from the root group down, and parks a thread until it is
 * interrupted.
 */
package oracle.rat.tfa.util;

public class ThreadUtilities {

  /** The live thread group of that name, or null. */
  public static ThreadGroup getThreadGroup(String name) {
    ThreadGroup root = Thread.currentThread().getThreadGroup();
    while (root.getParent() != null) {
      root = root.getParent();
    }
    // The 16 extra slots leave room for groups created between the count and the enumeration.
    // enumerate drops any that still do not fit, and the first group with a matching name wins.
    ThreadGroup[] groups = new ThreadGroup[root.activeGroupCount() + 16];
    int count = root.enumerate(groups, true);
    for (int i = 0; i < count; i++) {
      if (groups[i].getName().equals(name) && !groups[i].isDestroyed()) {
        return groups[i];
      }
    }
    return null;
  }

  /** Returns when the calling thread is interrupted. */
  public static void waitForInterrupt() {
    try {
      // Catching InterruptedException clears the thread's interrupt status, so the caller sees it
      // cleared after this returns.
      Thread.sleep(Long.MAX_VALUE);
    } catch (InterruptedException e) {
      Output.printTrace(Thread.currentThread().getName() + " interrupted", 3);
    }
  }
}
