/*
 * Verifies one token on a pool thread. run loads its own rule set, searches and LDAP connections
 * from the files named in the BatchVerifier's configuration. It then builds a Verifier tied to the
 * shared run id, previous run id, data source and this task id, and hands it to the verifier
 * submitter, which opens the connections and verifies the token.
 */
package oracle.rat.tfa.tnt.ldap.subworkers.bv;

import framework.MiscUtils;

import java.util.logging.Logger;

import oracle.rat.tfa.tnt.ldap.LDAPConnection;
import oracle.rat.tfa.tnt.ldap.RuleSet;
import oracle.rat.tfa.tnt.ldap.Search;
import oracle.rat.tfa.tnt.ldap.Verifier;
import oracle.rat.tfa.tnt.ldap.subworkers.BatchVerifier;

public class BatchTask implements Runnable
{
  private BatchVerifier batchVerif;
  private Verifier      verif;
  private String        token;
  private int           taskID;

  private VerifierSubmitter submitter = new DefaultVerifierSubmitter();

  public BatchTask( BatchVerifier batchVerif, String token, int taskID )
  {
    this.batchVerif = batchVerif;
    this.token      = token;
    this.taskID     = taskID;
  }

  public void run()
  {
    try
    {
      // Each task reads these from disk instead of using the BatchVerifier's loaded copies, so no
      // Verifier shares rule or connection objects with another task.
      RuleSet set = RuleSet.load( 
        batchVerif.getConfigProperties().getProperty( BatchVerifier.DIGESTER_FILE_PROPNAME ), 
        batchVerif.getConfigProperties().getProperty( BatchVerifier.RULESET_FILE_PROPNAME  ) );

      Search[] searches = Search.getSearches( 
        batchVerif.getVerifierProperties(), 
        batchVerif.getConfigProperties().getProperty( BatchVerifier.VERIFIER_FILE_PROPNAME ) );

      LDAPConnection[] connections = LDAPConnection.getConnections( 
        batchVerif.getVerifierProperties(), 
        batchVerif.getConfigProperties().getProperty( BatchVerifier.VERIFIER_FILE_PROPNAME ) );

      verif = new Verifier();
      verif.setSearches( searches );
      verif.setRuleSet( set );
      verif.setConnections( connections );

      verif.setProperties( batchVerif.getVerifierProperties() );
      verif.setDataSource( batchVerif.getDataSource() );
      verif.persistResults( true );
      verif.setTaskID( taskID );
      verif.setRunID( batchVerif.getRunID() );
      verif.setPrevRunID( batchVerif.getPreviousRunID() );

      // Connections are opened before the token is verified. Any exception here or above is logged
      // with its stack trace and not rethrown, so the failure never reaches the executor.
      submitter.openConnections( verif );
      submitter.verifyToken( verif, token );
    } 
    catch ( Exception ee )
    {
      Logger logger = Logger.getLogger("oracle.rat.tfa.tnt.ldap.subworkers.bv.BatchTask");
      logger.severe( "Task failed with following exception" );
      logger.severe( ee.toString() );
      logger.severe( MiscUtils.getStringStackTrace( ee ) );
    }
    finally
    {
      // Cleared at the end of every run, so getToken and getVerifier return null once the task has
      // finished.
      verif = null;
      token = null;
    }
  }

  public BatchVerifier getBatchVerifier()
  {
    return batchVerif;
  }
  public String getToken()
  {
    return token;
  }
  public int getTaskID()
  {
    return taskID;
  }
  void setVerifierSubmitter( VerifierSubmitter submitter )
  {
    this.submitter = submitter;
  }
  Verifier getVerifier()
  {
    return verif;
  }
}
