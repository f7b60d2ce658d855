/*
 * Stand-in for the embedded entity store's cursor settings (called members only). The stand-in
 * store always reads the last committed state, so the setting is only kept.
 */
package com.sleepycat.je;

public class CursorConfig {

  private boolean readUncommitted;

  public void setReadUncommitted(boolean readUncommitted) {
    this.readUncommitted = readUncommitted;
  }
}
