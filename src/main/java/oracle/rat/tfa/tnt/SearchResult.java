package oracle.rat.tfa.tnt;

import java.util.ArrayList;

/**
 * The messages of one search: information about the files read ("INFO: analyzing file: ..." or a
 * FatalMessage) and the labelled headings that count what was found.
 */
public class SearchResult {

  private ArrayList infoMessages = new ArrayList();
  private ArrayList headingMessages = new ArrayList();

  public void addInfoMessage(Renderable message) {
    infoMessages.add(message);
  }

  public void addHeadingMessage(Renderable message) {
    headingMessages.add(message);
  }

  public Renderable[] getInfoMessages() {
    return (Renderable[]) infoMessages.toArray(new Renderable[infoMessages.size()]);
  }

  public Renderable[] getHeadingMessages() {
    return (Renderable[]) headingMessages.toArray(new Renderable[headingMessages.size()]);
  }
}
