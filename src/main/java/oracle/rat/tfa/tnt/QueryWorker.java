package oracle.rat.tfa.tnt;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Properties;

import oracle.rat.tfa.tnt.readers.DefaultStatsReader;
import oracle.rat.tfa.tnt.readers.Reader;
import oracle.rat.tfa.tnt.recorders.DefaultStatsRecorder;
import oracle.rat.tfa.tnt.recorders.Recorder;

/**
 * Executes data retrieval through a reader that passes records to a recorder.
 * <p>
 * Same-package accessors allow unit tests to configure the default implementation of
 * reader and recorder.
 * </p>
 */
public class QueryWorker implements Worker {

  /**
   * Defaults, replaceable through the same-package setters.
   */
  private Reader reader = new DefaultStatsReader();
  private Recorder recorder = new DefaultStatsRecorder();
  private ArrayList messages;

  /**
   * Initializes the worker, wiring the recorder into the reader that encapsulates the work.
   */
  public void init(PrintStream out, PrintStream err, String[] caseInsensitiveArgs,
      Properties p, ArrayList messages, boolean caseSensitive) throws Exception {
  	// Kept for finish, which hands the list to the reader.
  	this.messages = messages;
    // The recorder must be wired before reader.init, and setRecorder and setReader only take
    // effect if called before init.
    reader.setRecorder(recorder);
    reader.init(p);
  }

  /**
   * Executes the reader's search and retrieval.
   */
  public void work() throws Exception {
    reader.read();
  }

  /**
   * Post-processing of recorded data.
   */
  public void finish() throws Exception {
    // Runs after work so the reader can post-process everything it recorded.
    reader.finish(messages);
  }
  
  /**
   * Sets the recorder implementation encapsulating persistence of each retrieved record.
   */
  void setRecorder(Recorder r) {
  	recorder = r;
  }
  
  /**
   * Sets the reader implementation executing the search and retrieval of records.
   */
  void setReader(Reader r) {
  	reader = r;
  }

}
