/*
 * Declares the three-step contract for a search that is not a record pass; an exception from any
 * step stops runWorker, which prints its message and returns status 1.
 */
package oracle.rat.tfa.tnt;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Properties;

/**
 * A search that is not a pass over log records: the tnt start creates it by the class name the
 * configuration gives, then calls init, work and finish, and prints the messages it left.
 */
public interface Worker {

  void init(PrintStream out, PrintStream err, String[] args, Properties p, ArrayList messages,
      boolean caseSensitive) throws Exception;

  void work() throws Exception;

  void finish() throws Exception;
}
