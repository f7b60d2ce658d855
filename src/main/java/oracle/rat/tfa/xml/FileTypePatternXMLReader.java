/*
 * Reads a file-type patterns XML from a path given by the caller and appends one FileType per
 * file_type element to the caller's vector. Each element must have a name and a patterns block;
 * other elements are optional and, when present, set the matching FileType fields. Each pattern in
 * the block is routed by its type text into the name, contents or directory pattern list.
 * testFileType runs processXML on Properties.fileTypesXml and checks each file type's name
 * patterns against a sample string to find the first file type that throws.
 */
package oracle.rat.tfa.xml;

import java.io.File;
import java.util.Vector;
import java.util.regex.PatternSyntaxException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.type.FileType;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FileTypePatternXMLReader
{
    /**
     * Method to process the file_type_pattern.xml that contains info about the
     * Filetypes objects
     *
     * @param fileTypes
     * @param patternsFile
     */
    public static void processXML(Vector<FileType> fileTypes, String patternsFile)
    {
        try
        {
            // The path comes from the caller, so main and testFileType can point the same parser
            // at different files.
            File fileTypesXML = new File(patternsFile);
            DocumentBuilderFactory dbFactory =
                DocumentBuilderFactory.newInstance();
            dbFactory.setValidating(false);
            // Do not resolve external entities
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(fileTypesXML);
            doc.getDocumentElement().normalize();
            Output.printTrace("Root element " +
                              doc.getDocumentElement().getNodeName(), 3);
            // Matches file_type elements at any depth, in document order. testFileType relies on
            // that order when it reports the first bad type.
            NodeList nList = doc.getElementsByTagName("file_type");
            Output.printTrace("Information of all file type patterns", 3);
            Output.printTrace("Length: " + nList.getLength(), 3);
            for (int temp = 0; temp < nList.getLength(); temp++)
            {
                FileType aFileType = new FileType();
                Node nNode = nList.item(temp);

                if (nNode.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element eElement = (Element)nNode;

                    // name is required. A missing or empty one throws; the catch below takes it,
                    // and this file type and every later one are dropped.
                    Element nameNode = (Element)eElement.getElementsByTagName("name").item(0);
                    String fileTypeNameValue =
                        nameNode.getChildNodes().item(0).getNodeValue();
                    Output.printTrace("Name : "+ fileTypeNameValue, 3);
                    aFileType.setName(fileTypeNameValue);
                    
                    // This element is optional, but if it is present and empty it has no child, so
                    // item(0) is null and getNodeValue throws. The same holds for category and
                    // component below.
                    NodeList invNodeList = eElement.getElementsByTagName("inventory_action");
                    if (invNodeList != null)
                    {
                        Element invNode = (Element)invNodeList.item(0);
                        if (invNode != null)
                        {
                            NodeList invList = invNode.getChildNodes();
                            if (invList != null)
                            {
                                String invActionValue = invList.item(0).getNodeValue();
                                Output.printTrace("Inventory Action : "+ invActionValue, 3);
                                aFileType.setInventoryAction(invActionValue);
                            }
                            
                        } 
                    }
                    
                    NodeList dateFormatList = eElement.getElementsByTagName("date_format");
                    if (dateFormatList != null)
                    {
                        Element dateFormatNode = (Element)dateFormatList.item(0);
                        if (dateFormatNode != null)
                        {
                            NodeList dateformatList = dateFormatNode.getChildNodes();
                            if (dateformatList != null)
                            {
                                // Unlike inventory_action, an empty date_format is tolerated and
                                // explicitly sets the date pattern to null.
                                if (dateformatList.item(0) != null)
                                {
                                    String dateFormatValue = dateformatList.item(0).getNodeValue();
                                    Output.printTrace("Date Pattern Value : "+ dateFormatValue, 3);
                                    aFileType.setDatePattern(dateFormatValue);                                    
                                } 
                                else
                                {
                                    aFileType.setDatePattern(null);                                    
                                }
                            }                            
                        } 
                    }
                    
                    NodeList categoryList = eElement.getElementsByTagName("category");
                    if (categoryList != null)
                    {
                        Element categoryNode = (Element)categoryList.item(0);
                        if (categoryNode != null)
                        {
                            NodeList categList = categoryNode.getChildNodes();
                            if (categList != null)
                            {
                                String categoryValue = categList.item(0).getNodeValue();
                                Output.printTrace("Category Value : "+ categoryValue, 3);
                                aFileType.setCategory(categoryValue);
                            }                            
                        } 
                    }
                    
                    NodeList compNodeList = eElement.getElementsByTagName("component");
                    if (compNodeList != null)
                    {
                        Element compNode = (Element)compNodeList.item(0);
                        if (compNode != null)
                        {
                            NodeList compList = compNode.getChildNodes();
                            if (compList != null)
                            {
                                String compValue = compList.item(0).getNodeValue();
                                Output.printTrace("Component Value : "+ compValue, 3);
                                aFileType.setComponent(compValue);
                            }                            
                        } 
                    }
                    
                    NodeList alsoCollectForList = eElement.getElementsByTagName("also_collect_for");
                    if (alsoCollectForList != null)
                    {
                        Element alsoCollectForNode = (Element)alsoCollectForList.item(0);
                        if (alsoCollectForNode != null)
                        {
                            NodeList alsoCollectList = alsoCollectForNode.getChildNodes();
                            if (alsoCollectList != null)
                            {
                                // An empty also_collect_for is skipped, which leaves the
                                // FileType's own value unchanged.
                                if (alsoCollectList.item(0) != null)
                                {
                                    String alsoCollectForValue = alsoCollectList.item(0).getNodeValue();
                                    Output.printTrace("Also collect for Value : ", 3);
                                    aFileType.setAlsoCollectFor(alsoCollectForValue);                                
                                }
                            }                            
                        } 
                    }                
                    
                    NodeList useDFList = eElement.getElementsByTagName("use_df_only");
                    // Starts as false and is always passed to setUseDfOnly, so a missing element
                    // still sets the field to false.
                    boolean useDFValue = false;
                    if (useDFList != null)
                    {
                        Element nodeVal = (Element)useDFList.item(0);
                        if (nodeVal != null)
                        {
                            // The text must be an integer. 1 gives true and any other integer,
                            // such as 0 or 2, gives false. Text such as true throws
                            // NumberFormatException and ends the whole read.
                            int intVal = Integer.parseInt(nodeVal.getChildNodes().item(0).getNodeValue());
                            if (intVal == 1)
                            {
                                useDFValue = true;
                            }
                            Output.printTrace("use df only: "+ useDFValue, 3);
                        }                            
                    }
                    aFileType.setUseDfOnly(useDFValue);
                    
                    NodeList keepHeaderLines = eElement.getElementsByTagName("keep_header_lines");
                    // Defaults to 0. The length check tolerates an empty element, while
                    // non-numeric text throws NumberFormatException.
                    long numLines = 0;
                    if (keepHeaderLines != null)
                    {
                        Element keepHeaderNode = (Element)keepHeaderLines.item(0);
                        if (keepHeaderNode != null)
                        {
                            NodeList headerList = keepHeaderNode.getChildNodes();
                            if (headerList != null && headerList.getLength() > 0)
                            {
                                numLines = Long.parseLong(headerList.item(0).getNodeValue());
                                Output.printTrace("Keep Header Lines : "+ numLines, 3);
                            }
                        } 
                    }
                    aFileType.setKeepHeaderLines(numLines);
                    
                    // patterns is required. Without it patternsNode is null and the next line
                    // throws, which drops this file type and all later ones.
                    Element patternsNode = (Element)eElement.getElementsByTagName("patterns").item(0);
                    NodeList patterns = patternsNode.getElementsByTagName("pattern");
                    Output.printTrace("Pattern Elements Found: "+ patterns.getLength(), 3);
                    for (int i = 0; i < patterns.getLength(); i++)
                    {
                        Element pattern = (Element)patterns.item(i);

                        // Every pattern element must contain both type and pattern_text with text,
                        // or the read ends here.
                        Element typeNode = (Element)pattern.getElementsByTagName("type").item(0);
                        String type =
                            typeNode.getChildNodes().item(0).getNodeValue();
                        Output.printTrace("Type : "+ type, 3);
                        
                        Element patternNode = (Element)pattern.getElementsByTagName("pattern_text").item(0);
                        String patternValue =
                            patternNode.getChildNodes().item(0).getNodeValue();
                        Output.printTrace("Pattern Text : "+ patternValue, 3);

                        // Matching ignores case, so name_pattern counts as NAME_PATTERN. A pattern
                        // whose type matches none of the three names is read and logged but not
                        // stored.
                        if (type.equalsIgnoreCase("NAME_PATTERN"))
                        {
                            aFileType.addNamePattern(patternValue);
                            Output.printTrace("Added Name Pattern", 3);
                        }
                        if (type.equalsIgnoreCase("CONTENTS_PATTERN"))
                        {
                            aFileType.addContentPattern(patternValue);
                            Output.printTrace("Added Content Pattern", 3);
                        }
                        if (type.equalsIgnoreCase("DIRECTORY_PATTERN"))
                        {
                            aFileType.addDirPathPattern(patternValue);
                            Output.printTrace("Added Directory Pattern", 3);
                        }
                    }
                    // The file type is appended only after all its patterns have been routed.
                    fileTypes.add(aFileType);
                }
            }
        } catch (Exception e)
        {
            // After printing, the method returns normally, so callers such as testFileType see
            // only the file types parsed before the failure.
            e.printStackTrace();
        }

    }

    public FileTypePatternXMLReader()
    {
        super();
    }

    /**
     * Test helper for main. For each file type it prints a separator and the name, then lets the
     * FileType list its own patterns.
     */
    private static void listFileTypes(Vector<FileType> fileTypes)
    {
        for (FileType type: fileTypes)
        {
            Output.print("-------------------------------------");
            Output.print("NAME: " + type.getName());
            type.listPatterns();
        }
    }
    
    /**
     * For testing
     *
     * @param args
     */
    public static void main(String[] args)
    {
        // Reads a fixed local path instead of a Properties value, then prints what was parsed.
        String fileName = "C:\\Users\\user1\\TFA\\file_type_patterns.xml";
        Vector<FileType> fileTypes = new Vector<FileType>();
        processXML(fileTypes, fileName);
        listFileTypes(fileTypes);
    }
    
    /**  
     * Method to test the file_type_pattern.xml regex by running  
     * checkNamePatterns() on each name pattern of all file types
     * 
     * @return String name of filetype
     */
    public static String testFileType()
    {
        // Builds a fresh vector from the configured file on every call, so nothing is cached
        // between checks.
        Vector<FileType> fileTypes = new Vector<FileType>();
        processXML(fileTypes, Properties.fileTypesXml);
        // Keeps its initial value when every file type passes; otherwise it receives the first
        // failing file type's name.
        String badFileType = "";
        for (FileType ft : fileTypes)
        {
           try {                               
               // File types without name patterns are skipped, so none of their patterns are
               // checked here.
               if (ft.getNumberNamePatterns() > 0)
               {
                   // Any exception while checking against the sample text marks this file type as
                   // bad. The loop returns at the first such type, so later types go unchecked.
                   ft.checkNamePatterns("blah");
               }
            } catch (PatternSyntaxException pes) {
                Output.print("FileTypePatternXMLReader : PatternSyntaxException in checking file type");
                badFileType = ft.getName();
                return badFileType;
            } catch (Exception exp) {
                Output.print("FileTypePatternXMLReader : Exception in checking file type");
                badFileType = ft.getName();
                return badFileType;
            }  
        }
        return badFileType;
    }
}
