/*
 * Reads the components XML file named by Properties.componentsXML and turns each component element
 * into a Component appended to the caller's vector. processXML builds a non-validating DOM parser
 * and normalizes the tree. For each component element it then reads the required name, type and
 * config texts, plus the optional sub-components, also-collects and scripts blocks. Each script
 * becomes a CollectionScript whose path comes from its name attribute and whose parameters are the
 * texts of its parameter elements. Any exception ends the whole read: it is printed, not rethrown,
 * and the vector keeps only the components added before the failure.
 */
package oracle.rat.tfa.xml;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.type.CollectionScript;
import oracle.rat.tfa.type.Component;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All logic is static and its only output is the vector passed in. processXML appends to that
 * vector and never clears it, so two calls with the same vector give every component twice.
 */
public class ComponentXMLReader
{
    /**
     * Method to process the XML file which contains info about components
     *
     * @param components
     */
    public static void processXML(Vector<Component> components)
    {
        try
        {
            Output.printTrace("Starting ComponentXMLReader", 3);
            File compXMLFile = new File(Properties.componentsXML);
            DocumentBuilderFactory dbFactory =
                DocumentBuilderFactory.newInstance();
            // Without validation, no DTD or schema decides which child elements exist. A missing
            // required element therefore shows up below as a null node.
            dbFactory.setValidating(false);
            // Do not resolve external entities
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(compXMLFile);
            // Merging adjacent text nodes lets each getChildNodes().item(0) call below see an
            // element's whole text as a single node.
            doc.getDocumentElement().normalize();
            Output.printTrace("Root element " +
                              doc.getDocumentElement().getNodeName(), 4);
            // Matches component elements at any depth, in document order, so the vector follows
            // the order of the file.
            NodeList nList = doc.getElementsByTagName("component");
            Output.printTrace("Length: " + nList.getLength(), 3);
            for (int temp = 0; temp < nList.getLength(); temp++)
            {
                Component aComponent = new Component();
                Node nNode = nList.item(temp);

                if (nNode.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element eElement = (Element)nNode;
                    // name, type and config are required. If one is missing or empty, item(0)
                    // yields null and getNodeValue throws NullPointerException. The catch at the
                    // bottom takes it, which skips this component and every later one.
                    Element node = (Element)eElement.getElementsByTagName("name").item(0);
                    String componentValue =
                        node.getChildNodes().item(0).getNodeValue();
                    Output.printTrace("Component name : "+ componentValue, 4);
                    aComponent.setComponentName(componentValue);
                    
                    Element typeNode = (Element)eElement.getElementsByTagName("type").item(0);
                    String typeValue =
                        typeNode.getChildNodes().item(0).getNodeValue();
                    Output.printTrace("Type : "+ typeValue, 4);
                    // Only the exact, case-sensitive values collection and action set a flag. For
                    // example, type Collection or script leaves both flags at their Component
                    // defaults.
                    if (typeValue.equals("collection"))
                    {
                        aComponent.setCollection(true);
                    }
                    if (typeValue.equals("action"))
                    {
                        aComponent.setAction(true);
                    }
                    
                    Element configNode = (Element)eElement.getElementsByTagName("config").item(0);
                    String configValue =
                        configNode.getChildNodes().item(0).getNodeValue();
                    Output.printTrace("Config : "+ configValue, 4);
                    aComponent.setConfig(configValue);
                    
                    // Only the first sub-components block is read, but getElementsByTagName
                    // searches all of its descendants, so every subcomponent nested anywhere
                    // inside it is collected in document order. With no such block,
                    // setSubcomponents is never called.
                    NodeList subcompnode = eElement.getElementsByTagName("sub-components");
                    if (subcompnode != null)
                    {
                        Element subcompElement = (Element)subcompnode.item(0);
                        if (subcompElement != null)
                        {
                            NodeList subcompList = subcompElement.getElementsByTagName("subcomponent");
                            Element n = null;
                            if (null != subcompList)
                            {
                                List<String> subCompList = new ArrayList<String>();
                                for (int i = 0; i < subcompList.getLength(); ++i)
                                {
                                    n = (Element)subcompList.item(i);
                                    // A subcomponent element with no text makes item(0) null, and
                                    // the outer catch then ends the whole read.
                                    String subcomp = n.getChildNodes().item(0).getNodeValue();
                                    Output.printTrace("Sub componentValue : "+ subcomp, 4);
                                    subCompList.add(subcomp);
                                }
                                aComponent.setSubcomponents(subCompList);
                            }
                        } 
                    }
                    
                    // Works like sub-components: the first also-collects block supplies the list,
                    // and without one the Component's also-collects are left untouched.
                    NodeList alsoCollectnode = eElement.getElementsByTagName("also-collects");
                    if (alsoCollectnode != null) {
                        Element alsoCollectElement = (Element)alsoCollectnode.item(0);
                        if (alsoCollectElement != null) {
                            NodeList alsoCollectList = alsoCollectElement.getElementsByTagName("also-collect-component");
                            Element n = null;
                            if (null != alsoCollectList) {
                                List<String> alsoCollects = new ArrayList<String>();
                                for (int i = 0; i < alsoCollectList.getLength(); ++i) {
                                    n = (Element)alsoCollectList.item(i);
                                    String alsoCollect = n.getChildNodes().item(0).getNodeValue();
                                    Output.printTrace("AlsoCollectValue : "+ alsoCollect, 4);
                                    alsoCollects.add(alsoCollect);
                                }
                                aComponent.setAlsocollects(alsoCollects);
                            }
                        }
                    }
                    
                    NodeList scriptsnode = eElement.getElementsByTagName("scripts");
                    if (scriptsnode != null)
                    {
                        Element scriptElement = (Element)scriptsnode.item(0);
                        if (scriptElement != null)
                        {
                            NodeList scriptList = scriptElement.getElementsByTagName("script");     
                            // A scripts block marks the component as an action even when its type
                            // is collection and even when the block holds no script elements.
                            aComponent.setAction(true);
                            Element n = null;
                            if (null != scriptList)
                            {
                                ArrayList<CollectionScript> cmdList = new ArrayList<CollectionScript>();
                                for (int i = 0; i < scriptList.getLength(); ++i)
                                {
                                    CollectionScript aCommand = new CollectionScript();
                                    n = (Element)scriptList.item(i);
                                    // getAttribute returns an empty string when name is absent, so
                                    // such a script is still added, with that empty path.
                                    String scriptName = n.getAttribute("name");
                                    Output.printTrace("Name : "+ scriptName, 4);
                                    aCommand.setPath(scriptName);  
                                    // Each script gets its own parameter list in document order. A
                                    // script with no parameter children gets an empty list rather
                                    // than no list.
                                    NodeList parameterList = n.getElementsByTagName("parameter");
                                    if (null != parameterList)
                                    {
                                        List<String> paramList = new ArrayList<String>();
                                        for (int j = 0; j < parameterList.getLength(); ++j)
                                        {
                                            Element parameterElement = (Element)parameterList.item(j);
                                            String param = parameterElement.getChildNodes().item(0).getNodeValue();
                                            Output.printTrace("Parameter : "+ param, 4);
                                            paramList.add(param);
                                        }                                                                                                 
                                        aCommand.setParameters(paramList);                                                                                
                                    }      
                                    cmdList.add(aCommand);
                                }
                                aComponent.setScripts(cmdList);                                                                               
                            }
                        }
                    }	
                    
                    // The component is appended only after every block has parsed, so an exception
                    // part way through leaves it out.
                    components.add(aComponent);
                }
            }
        } catch (Exception e)
        {
            // The method prints the exception and returns normally, so the caller sees only the
            // components appended before the failure.
            e.printStackTrace();
        }

    }

    /**
     * processXML is static, so reading the file needs no instance.
     */
    public ComponentXMLReader()
    {
        super();
    }

    /**
     * For testing
     *
     * @param args
     */
    public static void main(String[] args)
    {
    }
}
