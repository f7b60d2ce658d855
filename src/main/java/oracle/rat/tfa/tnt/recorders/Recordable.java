/*
 * Declares a counting processor that holds a Recorder and records counts between two dates for a
 * metric, given a parent list and configuration.
 */
package oracle.rat.tfa.tnt.recorders;

import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

/**
 * A processor whose counts can be recorded as statistics of a metric.
 */
public interface Recordable {

  public void record(ArrayList parent, Date startDate, Date endDate, String metric, Properties config);

  public void setRecorder(Recorder recorder);

  public Recorder getRecorder();
}
