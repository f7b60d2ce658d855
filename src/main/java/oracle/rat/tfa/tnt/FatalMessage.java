package oracle.rat.tfa.tnt;

/**
 * A file that could not be read; MiscUtils.getFatalReadErrorCount counts these.
 */
public class FatalMessage extends PlainText {

  public static final String PREFIX = "FATAL READ ERROR: ";

  public FatalMessage(String text) {
    super(PREFIX + text);
  }
}
