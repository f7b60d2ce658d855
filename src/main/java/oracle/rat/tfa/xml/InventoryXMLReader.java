/*
 * Reads the file names listed in the inventory XML at Properties.inventoryXMLFile and keeps them
 * in a single, lazily created instance. The first getInstance call runs the constructor, which
 * parses the file through setup and processXML. Later calls return the same object without
 * rereading the file. Each file element adds the text of its first file_name child to the list, in
 * document order.
 */
package oracle.rat.tfa.xml;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class InventoryXMLReader
{
    /**
     * Assigned only after the constructor finishes. If parsing throws an unchecked exception, it
     * stays null and the next getInstance call tries again.
     */
    private static InventoryXMLReader instance;
    private List<String> fileNames;
    private InventoryXMLReader()
    {
        setup();
    }
    public static InventoryXMLReader getInstance()
    {
        if (instance == null)
        {
            instance = new InventoryXMLReader();
        }
        
        return instance;
    }
    private void setup()
    {
        processXML();
    }
    private void processXML()
    {
        File file = new File(Properties.inventoryXMLFile);
        // Created before parsing, so once an instance exists its list is never null. A parse error
        // leaves the list empty or partial.
        this.fileNames = new ArrayList<String>();
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setValidating(false);
        try 
        {
            // Do not resolve external entities
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.parse(file);
            doc.getDocumentElement().normalize();
            NodeList nList = doc.getElementsByTagName("file");
            for (int temp = 0; temp < nList.getLength(); temp++)
            {
                Node nNode = nList.item(temp);
                if (nNode.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element eElement = (Element)nNode;
                    // A file element without file_name text throws NullPointerException. None of
                    // the catches below handle it, so it escapes from getInstance.
                    Element fileNameNode = (Element)eElement.getElementsByTagName("file_name").item(0);
                    String fname =
                        fileNameNode.getChildNodes().item(0).getNodeValue();
                    this.fileNames.add(fname);
                }
            }
        }  catch (ParserConfigurationException pce) {
            Output.print("InventoryXMLReader : ParserConfigurationException in processing inventory.xml");
        } catch (SAXException saxe) {
            Output.print("InventoryXMLReader : SAXException in processing inventory.xml");
        } catch (IOException ioe) {
            Output.print("InventoryXMLReader : IOException in processing inventory.xml");
        }
        
    }
    /**
     * Returns the list held by the single instance, so changes a caller makes to it are seen by
     * every other caller.
     */
    public List<String> getFileNames()
    {
        return fileNames;
    }

    /** args[0] is the TFA home whose inventory is read. */
    public static void main(String[] args)
    {
        // Must run before getInstance, because the constructor reads Properties.inventoryXMLFile
        // right away.
        Properties.getInstance(args[0]);
        InventoryXMLReader reader = InventoryXMLReader.getInstance();
        System.out.println(reader.getFileNames());
    }
}
