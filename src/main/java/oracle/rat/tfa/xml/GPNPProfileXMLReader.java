/*
 * Shared instance that reads the cluster id from the profile under crsHome. It parses the file
 * again on every call with a default DOM parser, which is not namespace aware, so the attribute is
 * looked up by its literal name. A missing file or a parse error is traced at level 2 and gives
 * null.
 */
package oracle.rat.tfa.xml;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

/**
 * The Grid home's GPnP profile, gpnp/profiles/peer/profile.xml. Its hash key is the cluster's
 * unique id, the ClusterUId attribute of the profile element.
 */
public class GPNPProfileXMLReader {

  private static final GPNPProfileXMLReader instance = new GPNPProfileXMLReader();

  public static GPNPProfileXMLReader getInstance() {
    return instance;
  }

  /** Null when there is no profile or it has no id. */
  public String getHashKey() {
    File profile = new File(Properties.crsHome + File.separator + "gpnp" + File.separator + "profiles" + File.separator
        + "peer" + File.separator + "profile.xml");
    try {
      String key = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(profile).getDocumentElement()
          .getAttribute("ClusterUId");
      // getAttribute returns an empty string for a missing attribute, so that case is mapped to
      // null here.
      return key.equals("") ? null : key;
    } catch (Exception e) {
      Output.printTrace("GPNPProfileXMLReader : cannot read " + profile + " : " + e, 2);
      return null;
    }
  }
}
