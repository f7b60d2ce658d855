/*
 * Stand-in for the embedded entity store's failure type (called members only): unchecked.
 */
package com.sleepycat.je;

public class DatabaseException extends RuntimeException {

  public DatabaseException(String message, Throwable cause) {
    super(message, cause);
  }
}
