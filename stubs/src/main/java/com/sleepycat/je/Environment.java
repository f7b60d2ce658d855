/*
 * Stand-in for the embedded entity store's environment (called members only): the directory the
 * stores keep their files in.
 */
package com.sleepycat.je;

import java.io.File;

public class Environment {

  private final File home;

  public Environment(File home) {
    this.home = home;
    // Creates home, unlike JE, which needs it existing.
    home.mkdirs();
  }

  public File getHome() {
    return home;
  }

  public Transaction beginTransaction(Transaction parent, Object config) {
    return new Transaction();
  }
}
