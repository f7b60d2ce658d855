package oracle.rat.tfa.util;

import java.io.FileWriter;
import java.io.IOException;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * On the signal it is installed for, writes "stop" into the status file, so that TFAMain stops
 * its threads and exits the way it does for a stop request.
 */
public class TFASignalHandler implements SignalHandler {

  public static void install(String signalName) {
    Signal.handle(new Signal(signalName), new TFASignalHandler());
  }

  public void handle(Signal signal) {
    Output.print("Received signal SIG" + signal.getName() + ", stopping TFA");
    try {
      FileWriter out = new FileWriter(Properties.statusFileName);
      out.write("stop\n");
      out.close();
    } catch (IOException e) {
      Output.print("TFASignalHandler : cannot write " + Properties.statusFileName);
    }
  }
}
