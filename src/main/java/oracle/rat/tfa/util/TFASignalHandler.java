/*
 * install registers a new handler for a signal named without its SIG prefix, such as TERM. handle
 * then runs on the JVM's signal thread. A failed write or move, including a file system that
 * cannot move atomically, is caught and printed, and the status file keeps its old text.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * On the signal it is installed for, writes "stop" into the status file, so that TFAMain stops
 * its threads and exits the way it does for a stop request. The text is written beside the status
 * file and moved over it in one step, so that TFAMain's poll never reads it empty.
 */
public class TFASignalHandler implements SignalHandler {

  public static void install(String signalName) {
    Signal.handle(new Signal(signalName), new TFASignalHandler());
  }

  public void handle(Signal signal) {
    Output.print("Received signal SIG" + signal.getName() + ", stopping TFA");
    try {
      File next = new File(Properties.statusFileName + ".new");
      FileWriter out = new FileWriter(next);
      out.write("stop\n");
      out.close();
      // The text goes into a separate .new file first, so readers see either the old status file
      // or the full new one.
      Files.move(next.toPath(), new File(Properties.statusFileName).toPath(), StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException e) {
      Output.print("TFASignalHandler : cannot write " + Properties.statusFileName);
    }
  }
}
