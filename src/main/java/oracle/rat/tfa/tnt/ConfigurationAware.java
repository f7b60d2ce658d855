package oracle.rat.tfa.tnt;

import java.io.File;
import java.util.Properties;

/**
 * A processor that reads settings from the tnt configuration.
 */
public interface ConfigurationAware {

  public void setConfigurationProperties(Properties configuration);

  public Properties getConfigurationProperties();

  public void setConfigurationFile(File configFile);

  public File getConfigurationFile();
}
