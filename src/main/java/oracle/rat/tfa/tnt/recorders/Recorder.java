/*
 * Defines the recorder life cycle: init once with the configuration, record each StatsRecord, then
 * finish; DefaultStatsRecorder needs this order because record uses the connection that init
 * opens.
 */
package oracle.rat.tfa.tnt.recorders;

import java.util.ArrayList;
import java.util.Properties;

import oracle.rat.tfa.tnt.records.StatsRecord;

/**
 * Stores the statistics a processor counted.
 */
public interface Recorder {

  public void init(Properties config);

  public void record(StatsRecord record);

  /**
   * Ends the recording, adding any messages about it to the list.
   */
  public void finish(ArrayList messages);
}
