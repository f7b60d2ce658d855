package oracle.rat.tfa.tnt;

/**
 * Counts kept by a processor about the messages it analyzed.
 */
public interface AnalyzedMessages {

  public int getUnparseableURLCount();

  public int getTimestampErrorCount();

  public int getTimestampIgnoreErrorCount();

  public int getTimestampUniqueErrorCount();
}
