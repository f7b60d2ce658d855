package oracle.rat.tfa.tnt.ldap.subworkers.bv;

import java.util.ArrayList;
import java.util.Properties;

/**
 * Prepares a batch run of Verifier.
 */
public interface BatchPreparer 
{
  /**
   * Called once from BatchVerifier.init, before the verifier files are loaded. Any exception
   * thrown here aborts init.
   */
  public void prepare(Properties configProperties, ArrayList reportItems) throws Exception;
}
