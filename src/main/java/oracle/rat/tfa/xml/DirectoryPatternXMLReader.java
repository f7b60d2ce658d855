/*
 * Reads the directory-pattern XML named by Properties.directoryPatternsXML and appends one
 * DirectoryPattern per mapping element to the caller's vector. For each mapping it reads the
 * required directory-pattern text and substitutes its GRID_HOME and HOSTNAME placeholders. It also
 * reads an optional collectall flag and an optional components block. Each component in that block
 * becomes a Component holding its name attribute, a map from subcomponent text to integer id, and
 * an optional file pattern. Any exception stops the read; it is printed, and only the mappings
 * appended so far remain.
 */
package oracle.rat.tfa.xml;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.type.Component;
import oracle.rat.tfa.type.DirectoryPattern;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DirectoryPatternXMLReader
{
    /**
     * Method to process the DirectoryPattern.xml that contains info about the
     * DiretoryPattern objects
     *
     * @param directoryPatterns
     */
    public static void processXML(Vector<DirectoryPattern> directoryPatterns)
    {
        try
        {
            Output.printTrace("Starting DirectoryPatternXMLReader", 3);
            File dirPatternXMLFile =
                new File(Properties.directoryPatternsXML);
            DocumentBuilderFactory dbFactory =
                DocumentBuilderFactory.newInstance();
            dbFactory.setValidating(false);
            // Do not resolve external entities
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(dirPatternXMLFile);
            doc.getDocumentElement().normalize();
            Output.printTrace("Root element " +
                              doc.getDocumentElement().getNodeName(), 4);
            // Matches mapping elements anywhere in the document, in file order.
            NodeList nList = doc.getElementsByTagName("mapping");

            Output.printTrace("Length: " + nList.getLength(), 3);
            for (int temp = 0; temp < nList.getLength(); temp++)
            {

                DirectoryPattern aDirPattern = new DirectoryPattern();
                Node nNode = nList.item(temp);

                if (nNode.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element eElement = (Element)nNode;
                    // directory-pattern is required. A missing or empty one throws, which ends the
                    // read for this mapping and all that follow.
                    Element node = (Element)eElement.getElementsByTagName("directory-pattern").item(0);
                    String dirPatternValue =
                        node.getChildNodes().item(0).getNodeValue();
                    Output.printTrace("Directory Pattern : "+ dirPatternValue, 4);
                    // String.replace swaps every occurrence. With crsHome /u01/grid and host
                    // node1, GRID_HOME/log/HOSTNAME becomes /u01/grid/log/node1. When crsHome is
                    // null, the GRID_HOME text stays in the path literally.
                    if (dirPatternValue.contains("GRID_HOME") && Properties.crsHome != null)
                    {
                       dirPatternValue = dirPatternValue.replace("GRID_HOME", Properties.crsHome);
                       Output.printTrace("Directory Pattern : "+ dirPatternValue, 4);
                    }
                    if (dirPatternValue.contains("HOSTNAME"))
                    {
                       // A new Host is built for each pattern that contains HOSTNAME. Its name is
                       // trimmed so stray whitespace does not end up inside the path.
                       dirPatternValue = dirPatternValue.replace("HOSTNAME", new Host().getHostname().trim());
                       Output.printTrace("Directory Pattern : "+ dirPatternValue, 4);                                  
                    }
                    aDirPattern.setDirPathPattern(dirPatternValue); 
                    NodeList collectAllList = eElement.getElementsByTagName("collectall");
                    if (collectAllList != null)
                    {
                        Element collectAllElement = (Element)collectAllList.item(0);
                        if (collectAllElement != null)
                        {
                            String collectAllStr = collectAllElement.getChildNodes().item(0).getNodeValue();
                            Output.printTrace("collectall : "+ collectAllStr, 3);
                            // Only the text true, in any case, sets collectAll; values such as
                            // false, yes or 1 leave the DirectoryPattern default. An empty
                            // collectall element throws before this check is reached.
                            if (collectAllStr != null && collectAllStr.equalsIgnoreCase("true"))
                            {
                                aDirPattern.setCollectAll(true);                                    
                            }
                        } 
                    }
                    // Without a components block, setComponents is never called for this mapping.
                    Element compNode = (Element)eElement.getElementsByTagName("components").item(0);
                    if (compNode != null)
                    {
                        // Searches every descendant of the first components block, so each
                        // matching component element at any depth becomes its own Component.
                        NodeList componentList = compNode.getElementsByTagName("component");
                        Element n = null;
                        if (null != componentList)
                        {                   
                            List<Component> componentsList = new ArrayList<Component>();                       
                            for (int i = 0; i < componentList.getLength(); ++i)
                            {
                                Component aComponent = new Component();
                                n = (Element)componentList.item(i);                             
                                // getAttribute yields an empty string when name is missing, and
                                // that empty name is stored as is.
                                String componentValue = n.getAttribute("name");
                                Output.printTrace("componentValue : "+ componentValue, 4);
                                aComponent.setComponentName(componentValue);                                
                                NodeList subCompList = n.getElementsByTagName("sub-components");
                                if (subCompList != null)
                                {
                                    Element subCompElement = (Element)subCompList.item(0);
                                    if (subCompElement != null)
                                    {
                                        NodeList subcompRegexList = subCompElement.getElementsByTagName("subcomponent");      
                                        Element p = null;
                                        if (null != subcompRegexList)
                                        {
                                            // Keys are subcomponent texts and values are their id
                                            // attributes. A repeated text keeps the later id: crs
                                            // with id 1 followed by crs with id 2 maps crs to 2.
                                            Map<String, Integer> subCompRegexMap = new HashMap<String, Integer>();                                                                                         
                                            for (int j = 0; j < subcompRegexList.getLength(); ++j)
                                            {                                                
                                                p = (Element)subcompRegexList.item(j);                                                  
                                                // id must be a decimal integer. A missing id gives
                                                // an empty string, so Integer.parseInt throws
                                                // NumberFormatException and the whole read ends.
                                                int id = Integer.parseInt(p.getAttribute("id"));
                                                String subcom = p.getChildNodes().item(0).getNodeValue();
                                                Output.printTrace("Sub componentValue : "+ subcom + " regex id: " + id, 4);      
                                                subCompRegexMap.put(subcom, id);                                  
                                            }                                   
                                            aComponent.setSubCompRegex(subCompRegexMap);                                                                                
                                        }      
                                    }
                                }
                                // Only the first file-pattern under the component is used; without
                                // one, setFilePattern is not called.
                                NodeList filePatternList = n.getElementsByTagName("file-pattern");   
                                if (filePatternList != null)
                                {
                                    Element filePatternElement = (Element)filePatternList.item(0);
                                    if (filePatternElement != null)
                                    {
                                        String filepattern = filePatternElement.getChildNodes().item(0).getNodeValue();
                                        Output.printTrace("file-pattern : "+ filepattern, 4);
                                        aComponent.setFilePattern(filepattern);                                    
                                    }
                                }
                                componentsList.add(aComponent);
                            }
                            aDirPattern.setComponents(componentsList);
                        } 
                    }      
                    // The mapping is appended only after all its parts have parsed, so a failure
                    // inside it leaves it out.
                    directoryPatterns.add(aDirPattern);
                }
            }
        } catch (Exception e)
        {
            // The method returns normally after printing, so the caller gets only the mappings
            // appended before the failure.
            e.printStackTrace();
        }

    }

    public DirectoryPatternXMLReader()
    {
        super();
    }
    
    public static void main(String[] args)
    {
    }
}
