/*
 * Defines how a statistics reader is driven: setRecorder, then init with the configuration, then
 * read, then finish with the caller's message list; init, read and finish may throw any Exception.
 */
package oracle.rat.tfa.tnt.readers;

import java.util.ArrayList;
import java.util.Properties;

import oracle.rat.tfa.tnt.recorders.Recorder;

/**
 * Retrieves statistics and passes each one to its recorder.
 */
public interface Reader {

  /**
   * Takes effect only when called before init.
   */
  public void setRecorder(Recorder recorder);

  public void init(Properties config) throws Exception;

  public void read() throws Exception;

  /**
   * Adds the messages about what was read to the list, then finishes the recorder.
   */
  public void finish(ArrayList messages) throws Exception;
}
