package oracle.rat.tfa.tnt.recorders;

import java.util.ArrayList;
import java.util.Properties;

import oracle.rat.tfa.tnt.records.StatsRecord;

/**
 * Placeholder of the recorder that the processors create by default. Storing statistics is not
 * written yet: a processor only records when asked, and then this refuses to run.
 */
public class DefaultStatsRecorder implements Recorder {

  private static final String NOT_BUILT = "statistics recording is not available yet";

  public void init(Properties config) {
    throw new UnsupportedOperationException(NOT_BUILT);
  }

  public void record(StatsRecord record) {
    throw new UnsupportedOperationException(NOT_BUILT);
  }

  public void finish(ArrayList messages) {
    throw new UnsupportedOperationException(NOT_BUILT);
  }
}
