/*
 * Parses an inventory XML file once, in the constructor, into FileEntity objects that
 * getFileEntities() hands out; every file takes the host attribute of the root element.
 */
package oracle.rat.tfa;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.util.Output;

/** The files an inventory XML file lists, as file entities of the host it names. */
public class CreateFileEntitiesFromXml {

  private final List<FileEntity> files = new ArrayList<FileEntity>();

  public CreateFileEntitiesFromXml(String inventoryXml) {
    try {
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(inventoryXml)).getDocumentElement();
      NodeList list = root.getElementsByTagName("file");
      for (int i = 0; i < list.getLength(); i++) {
        Element file = (Element) list.item(i);
        // size and last_modified must be numbers, last_modified in milliseconds since the epoch; a
        // missing or bad value throws, ending the loop so only the files before it are kept.
        files.add(new FileEntity(text(file, "file_name"), root.getAttribute("host"), text(file, "file_type"),
            text(file, "component"), Long.parseLong(text(file, "size")), new Date(Long.parseLong(text(file, "last_modified")))));
      }
    } catch (Exception e) {
      Output.print("CreateFileEntitiesFromXml : cannot read " + inventoryXml + " : " + e);
    }
  }

  private static String text(Element file, String tag) {
    NodeList list = file.getElementsByTagName(tag);
    // The first element with that tag anywhere under file, trimmed; null when there is none.
    return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
  }

  public Iterable<FileEntity> getFileEntities() {
    return files;
  }
}
