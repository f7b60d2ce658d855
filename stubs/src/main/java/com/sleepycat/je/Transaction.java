/*
 * Stand-in for the embedded entity store's transaction (called members only). Every write of the
 * stand-in store is applied and saved when it is made, so commit and abort have nothing left to do.
 */
package com.sleepycat.je;

public class Transaction {

  public void commit() {
  }

  public void abort() {
  }
}
