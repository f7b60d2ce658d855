/*
 * Builds the whole timeline in the constructor and writes it over internal/simile.json. Events are
 * grouped by type in the order of EVENTS, not sorted by time. Each event becomes one object
 * holding its local time without a zone, the type's simple name, and its host, file and text. A
 * write failure is printed and the built text is dropped.
 */
package oracle.rat.tfa.xml;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;

import org.apache.commons.lang.StringEscapeUtils;

import oracle.rat.tfa.entity.AdrIncident;
import oracle.rat.tfa.entity.AlertClusterEviction;
import oracle.rat.tfa.entity.AlertClusterReconfiguration;
import oracle.rat.tfa.entity.DatabaseGeneralError;
import oracle.rat.tfa.entity.DatabaseParameter;
import oracle.rat.tfa.entity.Event;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.entity.InstanceShutdown;
import oracle.rat.tfa.entity.InstanceStartup;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/** Writes the stored events as the event data of a SIMILE timeline, internal/simile.json. */
public class SimileJSON {

  /**
   * Every listed type must be an Event subtype, because each stored entity is cast to Event below.
   */
  private static final Class[] EVENTS = {InstanceStartup.class, InstanceShutdown.class, DatabaseParameter.class,
      DatabaseGeneralError.class, AlertClusterEviction.class, AlertClusterReconfiguration.class, Generic.class, AdrIncident.class};

  public SimileJSON() {
    SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    StringBuilder json = new StringBuilder("{\"dateTimeFormat\": \"iso8601\", \"events\": [");
    // The first object gets only a newline before it and every later one a comma, so there is no
    // trailing comma. With no events the result is an empty events array.
    String sep = "\n";
    for (Class type : EVENTS) {
      for (Object o : DbManager.getInstance().getAllEntities(type).entities()) {
        Event e = (Event) o;
        json.append(sep).append("{\"start\": \"").append(iso.format(e.getEventTime())).append("\", \"title\": \"")
            .append(type.getSimpleName()).append("\", \"description\": \"")
            .append(StringEscapeUtils.escapeJava(e.getHost() + " " + e.getFileName() + " : " + e.getText())).append("\"}");
        sep = ",\n";
      }
    }
    json.append("\n]}\n");
    try {
      FileWriter out = new FileWriter(new File(Properties.internalDir, "simile.json"));
      out.write(json.toString());
      out.close();
    } catch (IOException e) {
      Output.print("SimileJSON : cannot write the timeline : " + e.getMessage());
    }
  }
}
