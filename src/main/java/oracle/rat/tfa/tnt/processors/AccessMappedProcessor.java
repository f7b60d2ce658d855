package oracle.rat.tfa.tnt.processors;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Properties;

import oracle.rat.tfa.tnt.ConfigurationAware;
import oracle.rat.tfa.tnt.HashCounter;
import oracle.rat.tfa.tnt.PathMap;
import oracle.rat.tfa.tnt.PlainText;
import oracle.rat.tfa.tnt.Renderable;

/**
 * Superclass for access processors that analyze access logs and map this data to 
 * components defined in Apache mod_oc4j.conf or Apache mapping (i.e. map.conf)
 * configuration files.
 * 
 *
 */
public abstract class AccessMappedProcessor extends TimeRangeMessageProcessor
    implements ConfigurationAware
{

    public static final String MISSING_MOD_PROPERTY =
        "Configuration file {0} does not have one of the required "
            + "\"mod_oc4j.conf.filename\" or \"map.conf.filename\" properties"
            + " specified";
    public static final String WARNING_IO_ERROR =
        "Warning, path mappings incomplete, filename {0} encountered "
            + "IOException: {1}";

    protected File configFile; // The configuration file
    protected Properties configProperties; // Parameters used as configuration
    protected PathMap pathMap = new PathMap();

    /**
     * Set the HashCounter to use for counting for this processor.
     */
    void setCounter(HashCounter counter)
    {
        this.genericCounter = counter;
    }
 
    /**
     * Set the configuration (i.e. optional Properties parameters) this
     * MessageProcess should use.
     */
    public void setConfigurationProperties(Properties configuration)
    {
        this.configProperties = configuration;
    }
    
    /**
     * Get the configuration properties for this MessageProcess.
     */
    public Properties getConfigurationProperties()
    {
        return this.configProperties;
    }    
    
    /**
     * Set the configuration file to use for processing.
     * 
     * @param newConfigFile
     */
    public void setConfigurationFile(File newConfigFile)
    {
        this.configFile = newConfigFile;
    }

    /**
     * Get a reference to the configuration file used during
     * processing.
     * @return configuration file or null if none provided
     */
    public File getConfigurationFile()
    {
        return this.configFile;
    }
    
    /** 
     * Package level mapping of sub-path to component mappings.
     * @return map of sub-path to component mappings
     */
    PathMap getPathMap()
    {
        return this.pathMap;
    }

    /* (non-Javadoc)
     * @see oracle.rat.tfa.tnt.processors.BaseMessageProcessor#init()
     */
    public Renderable[] init()
    {
        // configProperties must be set before init runs. Both error paths below also read
        // configFile, so it must be set as well.
        String modconfFilename =
            (String) configProperties.get("mod_oc4j.conf.filename");
        String mapconfFilename =
            (String) configProperties.get("map.conf.filename");

        // At least one mapping file is required. If both are given, both are loaded.
        if((modconfFilename == null) && (mapconfFilename == null))
        {
            MessageFormat formatter = new MessageFormat(MISSING_MOD_PROPERTY);

            throw new IllegalArgumentException(formatter.format(new Object[]
                {configFile.getAbsolutePath()}));
        }

        try
        {
            // Both files load into the one shared pathMap, mod_oc4j.conf first and then map.conf.
            if(modconfFilename != null)
                pathMap.load(modconfFilename);
            if(mapconfFilename != null)
                pathMap.load(mapconfFilename);

        }

        catch (IOException e)
        {
            // An IOException in the first load skips the second. Init returns a warning instead of
            // throwing, so processing goes on with whatever mappings were loaded.
            MessageFormat formatter = new MessageFormat(WARNING_IO_ERROR);
            PlainText textElement = new PlainText(formatter.format(new Object[]
                {configFile.getAbsolutePath(), e.toString()}));
            return new Renderable[]
            { textElement };
        }

        // An empty array means there is nothing to render.
        return (new Renderable[0]);
    }

}
