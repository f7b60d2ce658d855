/*
 * Drives a batch verification run as an LDAP search sub-worker. init loads the configuration, rule
 * set, searches and connections, sizes a fixed thread pool from the system task pool and records a
 * new run row. work is then called for each search result and passes the entry's first mail value
 * to the token provider. finish loads the batch caches and submits one BatchTask per collected
 * token. Each task reads the configuration, run ids, data source and verifier properties back
 * through the accessors, so init must complete before work and finish.
 */
package oracle.rat.tfa.tnt.ldap.subworkers;

import EDU.oswego.cs.dl.util.concurrent.LinkedQueue;
import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;

import framework.ObjectRegister;
import framework.TaskPool;

import java.io.FileInputStream;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.directory.SearchResult;
import javax.sql.DataSource;

import oracle.rat.tfa.tnt.LabelledText;
import oracle.rat.tfa.tnt.ldap.DefaultEntryProvider;
import oracle.rat.tfa.tnt.ldap.EntryProvider;
import oracle.rat.tfa.tnt.ldap.LDAPConnection;
import oracle.rat.tfa.tnt.ldap.LDAPEntry;
import oracle.rat.tfa.tnt.ldap.LDAPSearchSubWorker;
import oracle.rat.tfa.tnt.ldap.LDAPTokenProvider;
import oracle.rat.tfa.tnt.ldap.RuleSet;
import oracle.rat.tfa.tnt.ldap.Search;
import oracle.rat.tfa.tnt.ldap.TokenProvider;
import oracle.rat.tfa.tnt.ldap.subworkers.bv.BatchPreparer;
import oracle.rat.tfa.tnt.ldap.subworkers.bv.BatchTask;
import oracle.rat.tfa.tnt.ldap.subworkers.bv.DefaultBatchTaskSubmitter;
import oracle.rat.tfa.tnt.ldap.subworkers.bv.DefaultRunsDao;
import oracle.rat.tfa.tnt.ldap.subworkers.bv.RunsDao;
import oracle.rat.tfa.tnt.pvm.SimpleCache;
import oracle.rat.tfa.tnt.util.DatabaseUtils;
import oracle.rat.tfa.tnt.util.FileUtils;

public class BatchVerifier implements LDAPSearchSubWorker
{
  public static final String VERIFIER_FILE_PROPNAME    = "verifier.properties.filename";
  public static final String DIGESTER_FILE_PROPNAME    = "digester.filename";
  public static final String RULESET_FILE_PROPNAME     = "ruleset.filename";
  public static final String CONTEXT_FILE_PROPNAME     = "context.filename";
  public static final String FRAMEWORK_FILE_PROPNAME   = "framework.properties.filename";
  public static final String RUN_TYPE_PROPNAME         = "runtype";
  public static final String DESCRIPTION_PROPNAME      = "description";
  public static final String COMMENTS_PROPNAME         = "comments";
  public static final String BATCH_VERIFIER_PREFIX     = "batch.verifier";
  public static final String MEMORY_PROFILE_PROPNAME   = "memory.profile";
  public static final String APPLICATION_FILE_PROPNAME = "application.properties.filename";

  /**
   * Tokens for finish; the same list is handed to the token provider in init, and finish
   * lowercases each entry and turns it into one task.
   */
  private ArrayList         tokens  = new ArrayList();
  private RuleSet           ruleset;
  private Search[]          searches;
  private LDAPConnection[]  connections;
  private Properties        configProperties;
  private Properties        verifierProperties;
  /**
   * Default collaborators, replaceable through the package-private setters; tokenProvider can also
   * be replaced by the tokenprovider property during init.
   */
  private BatchTaskSubmitter submitter = new DefaultBatchTaskSubmitter();
  private EntryProvider      entryProvider = new DefaultEntryProvider();
  private RunsDao            runsDao = new DefaultRunsDao();
  private TokenProvider      tokenProvider = new LDAPTokenProvider();
  /**
   * Both stay -1 until recordRunDetails fills them from the runs DAO.
   */
  private long               runID   = -1;
  private long               previousRunID = -1;
  private DataSource dataSource;
  private int        poolSize;
  private BatchPreparer preparer;

  /**
   * init sets both the minimum and maximum pool size to poolSize, giving a fixed number of
   * threads; the unbounded LinkedQueue holds tasks until a thread is free.
   */
  private PooledExecutor pool = new PooledExecutor( new LinkedQueue() );

  public BatchVerifier()
  {

  }

  public void init( PrintStream out, PrintStream err, String[] args, Properties configProperties, ArrayList reportItems,
      boolean gather ) throws Exception
  {
    // Order matters here. validateProperties stores configProperties, which setupRunsDaoDataSource
    // later reads. The rule set, poolSize and the initialised token provider must exist before
    // recordRunDetails, because createRun stores the rule revision, the provider's base and
    // filter, and the pool size. runID is reported only after that insert.
    validateProperties( configProperties );

    runBatchPreparer( configProperties, reportItems );

    verifierProperties = new Properties();
    // Searches and connections are both parsed from this verifier file; the finally block closes
    // the stream even when load fails.
    FileInputStream in = new FileInputStream( configProperties.getProperty( VERIFIER_FILE_PROPNAME ) );
    try {
      verifierProperties.load( in );
    } finally {
      in.close();
    }

    ruleset = RuleSet.load( configProperties.getProperty( DIGESTER_FILE_PROPNAME ),
                            configProperties.getProperty( RULESET_FILE_PROPNAME ) );

    searches = Search.getSearches( verifierProperties,
                                   configProperties.getProperty( VERIFIER_FILE_PROPNAME ) );

    connections = LDAPConnection.getConnections( verifierProperties,
                                                 configProperties.getProperty( VERIFIER_FILE_PROPNAME ) );

    ObjectRegister.setContextFilename    ( configProperties.getProperty( CONTEXT_FILE_PROPNAME ) );
    ObjectRegister.setPropertiesFilename( configProperties.getProperty( FRAMEWORK_FILE_PROPNAME ) );
    ObjectRegister.setApplicationPropertiesFilename( configProperties.getProperty( APPLICATION_FILE_PROPNAME ) );

    // The pool copies the system task pool's size, so a system pool of 8 gives exactly 8 worker
    // threads here.
    poolSize = TaskPool.getSystemTaskPool().getPoolSize();
    pool.setMinimumPoolSize( poolSize );
    pool.setMaximumPoolSize( poolSize );
    
    loadTokenProvider(configProperties);

    tokenProvider.init( configProperties, reportItems, tokens );

    recordRunDetails( configProperties );

    reportItems.add( new LabelledText( "task pool size", Integer.toString( poolSize ) ) );
    reportItems.add( new LabelledText( "table VERIFIER_RUNS.RUN_ID", Long.toString( runID ) ) );
  }

  /**
   * Optional hook. When the batchpreparer property names a class, that class is created by
   * reflection, which needs a public no-argument constructor, and its prepare runs before any
   * verifier file is read. Any failure, including one thrown by prepare, becomes an
   * IllegalArgumentException carrying the cause's text.
   */
  private void runBatchPreparer(Properties configProperties, ArrayList reportItems) 
  {
    String className = configProperties.getProperty("batchpreparer");
    if (className != null)
    {
      try
      {
        preparer = (BatchPreparer)Class.forName(className).newInstance();
        preparer.prepare(configProperties, reportItems);
      } 
      catch (Exception e)
      {
        throw new IllegalArgumentException("batchpreparer property configured incorrectly: " + e.toString());   
      }
    }
  }

  /**
   * Sets the token provider. This is not expected to be used by clients in normal use.
   * @param tokenProvider
   */
  void setTokenProvider(TokenProvider tokenProvider) 
  {
    this.tokenProvider = tokenProvider;
  }

  /**
   * Returns the batchpreparer used by this verifier.
   * @return
   */
  BatchPreparer getBatchPreparer()
  {
    return preparer;
  }

  /**
   * Replaces the default LDAPTokenProvider only when the tokenprovider property is set; it has to
   * run before tokenProvider.init so that the configured provider is the one initialised.
   */
  private void loadTokenProvider(Properties configProperties) 
  { 
    String className = configProperties.getProperty("tokenprovider");
    if (className != null)
    {
      try
      {
        tokenProvider = (TokenProvider)Class.forName(className).newInstance();
      } 
      catch (Exception e)
      {
        throw new IllegalArgumentException("tokenprovider property configured incorrectly: " + e.toString());   
      }
    }
  }

  /**
   * Looks up the previous run of the same run type before allocating the new id, then inserts the
   * run row; previousRunID is later passed to the DB cache load and to each task's Verifier.
   */
  private void recordRunDetails( Properties configProperties ) throws SQLException
  {
    setupRunsDaoDataSource();
    
    previousRunID = runsDao.getPreviousRunID( configProperties.getProperty( RUN_TYPE_PROPNAME ) );
    runID = runsDao.retrieveNextID();
    runsDao.createRun(
      runID,
      configProperties.getProperty( DESCRIPTION_PROPNAME ),
      configProperties.getProperty( RUN_TYPE_PROPNAME ),
      configProperties.getProperty( COMMENTS_PROPNAME ),
      configProperties.getProperty( RULESET_FILE_PROPNAME ),
      ruleset.getRevision(),
      tokenProvider.getBase(),
      tokenProvider.getFilter(),
      poolSize
      );
  }

  /**
   * Builds the data source from the batch.verifier-prefixed configuration and gives it to the runs
   * DAO. Both init and finish call it, and each BatchTask passes the resulting field to its
   * Verifier.
   */
  private void setupRunsDaoDataSource() throws SQLException
  {
    dataSource = DatabaseUtils.getDataSource(configProperties, BATCH_VERIFIER_PREFIX);
    runsDao.setDataSource( dataSource );
  }

  /**
   * Builds an entry labelled base record and gives only its first mail attribute value to the
   * token provider.
   */
  public void work( LDAPConnection connection, SearchResult result, String baseDN ) throws Exception
  {
    LDAPEntry entry = entryProvider.createEntryFromResult(
      connection, result, baseDN, "base record" );

    tokenProvider.work( entry.getFirstAttributeValue( "mail" ) );
  }
  
  /**
   * Loads the database cache for the previous run and the LDAP cache before any task is submitted.
   * Task ids are 1-based, so the third token gets id 3, and the run's entry count rises once per
   * submitted token; an empty token list submits nothing. With the default submitter this returns
   * once every task has been handed to the pool, without waiting for the tasks to complete.
   */
  public void finish() throws Exception
  {
    ((SimpleCache)ObjectRegister.getObject("batchcache")).loadDBCache( getConfigProperties(), previousRunID );
    ((SimpleCache)ObjectRegister.getObject("batchcache")).loadLdapCache( getConfigProperties() );

    setupRunsDaoDataSource();

    Logger logger = Logger.getLogger("oracle.rat.tfa.tnt.ldap.subworkers.BatchVerifier");
    
    for (int ii=0; ii < tokens.size(); ii++ )
    {
      int taskID = ii + 1;
      
      String token = ((String) tokens.get(ii)).toLowerCase();
      
      BatchTask task = new BatchTask( this, token, taskID );
      submitter.submitTask(this.pool, task);
      logger.fine(  "Task submitted: " + Long.toString(taskID) + ", verifying: " + token);
      runsDao.incrementEntryCount( runID );
    }
  }

  /**
   * Stores the configuration as a side effect that later steps depend on, then checks the
   * digester, ruleset, verifier, context and framework file properties; the application properties
   * file is not checked.
   */
  private void validateProperties( Properties configProperties )
  {
    this.configProperties = configProperties;

    FileUtils.isFilePropertyValid( configProperties, DIGESTER_FILE_PROPNAME );
    FileUtils.isFilePropertyValid( configProperties, RULESET_FILE_PROPNAME );
    FileUtils.isFilePropertyValid( configProperties, VERIFIER_FILE_PROPNAME );
    FileUtils.isFilePropertyValid( configProperties, CONTEXT_FILE_PROPNAME );
    FileUtils.isFilePropertyValid( configProperties, FRAMEWORK_FILE_PROPNAME );
  }

  ///// Traditional accessors /////

  public void setConfigProperties( Properties configProperties )
  {
    this.configProperties = configProperties;
  }

  public Properties getConfigProperties()
  {
    return configProperties;
  }

  RuleSet getRuleSet()
  {
    return ruleset;
  }

  public long getRunID()
  {
    return runID;
  }

  Search[] getSearches()
  {
    return searches;
  }

  LDAPConnection[] getConnections()
  {
    return connections;
  }

  public void setVerifierProperties( Properties verifierProperties )
  {
    this.verifierProperties = verifierProperties;
  }

  public Properties getVerifierProperties()
  {
    return verifierProperties;
  }

  void setTaskSubmitter( BatchTaskSubmitter submitter )
  {
    this.submitter = submitter;
  }

  void setEntryProvider( EntryProvider entryProvider )
  {
    this.entryProvider = entryProvider;
  }

  void setRunsDao( RunsDao runsDao )
  {
    this.runsDao = runsDao;
  }

  public DataSource getDataSource()
  {
    return dataSource;
  }

  public void setDataSource( DataSource dataSource )
  {
    this.dataSource = dataSource;
  }

  ArrayList getTokens()
  {
    return tokens;
  }

  void setTokens( ArrayList tokens )
  {
    this.tokens = tokens;
  }

  public long getPreviousRunID()
  {
    return previousRunID;
  }

  public void setRunID( long runID )
  {
    this.runID = runID;
  }

  public void setPrevRunID( long previousRunID )
  {
    this.previousRunID = previousRunID;
  }

  PooledExecutor getPool()
  {
    return pool;
  }

  TokenProvider getTokenProvider()
  {
    return tokenProvider;
  }
}
