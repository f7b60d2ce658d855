/*
 * Console printing: print always writes a line to standard output, while printTrace writes only
 * when its level is at most the global trace level.
 */
package oracle.rat.tfa.util;

import oracle.rat.tfa.analysis.Globals.Global;

/**
 * Console output. A trace line is printed when its level (1 = most important, 4 = most detail)
 * is within the trace level set for the daemon; without settings (the client) that is level 1.
 */
public class Output {

  public static void print(String message) {
    System.out.println(message);
  }

  public static void printTrace(String message, int level) {
    if (level <= Global.getOthertraceLevel()) {
      System.out.println(message);
    }
  }
}
