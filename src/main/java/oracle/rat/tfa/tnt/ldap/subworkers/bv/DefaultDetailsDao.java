/*
 * Writes the messages of one failure to verifier_run_failure_details as numbered rows, one row per
 * message, in a single JDBC batch through Spring's JdbcTemplate. Database errors are logged and
 * swallowed instead of being passed to the caller.
 */
package oracle.rat.tfa.tnt.ldap.subworkers.bv;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.rat.tfa.tnt.LabelledText;
import oracle.rat.tfa.tnt.Renderable;
import oracle.rat.tfa.tnt.ldap.Failure;

import org.apache.commons.lang.StringUtils;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * See description of interface.
 */
public class DefaultDetailsDao implements DetailsDao
{
  public static final String CREATE_FAILURE_DETAILS_SQL = 
    "insert into verifier_run_failure_details " +
    "(run_id, task_id, fail_id, line_number, error_label, error_text) values " +
    "(?, ?, ?, ?, ?, ?)";

  public static final String DETAILS_ERROR = "Exception saving failure details: run {0} task {1} failure {2}";

  private DataSource ds;

  public void setDataSource( DataSource ds )
  {
    this.ds = ds;    
  }
  
  public void saveFailureDetails( final long runID, final long taskID, final long failID, final Failure failure )
  {
    final ArrayList messages = failure.getMessages();
    // The batch size equals the message count, so a failure with no messages sends an empty batch.
    final int messagesSize = messages.size();
    
    try
    {
      BatchPreparedStatementSetter pss = new BatchPreparedStatementSetter()
      {
        public int getBatchSize()
        {
          return messagesSize;
        }
        
        public void setValues( PreparedStatement ps, int ii ) throws SQLException
        {
          int    lineNo = ii + 1; 
          String error  = null;
          String text   = null;

          Renderable rend = ( (Renderable)( messages.get(ii) ) );

          // A LabelledText supplies both label and text. Any other Renderable has no label, so its
          // error_label is stored as null and its text comes from render(0).
          if ( rend instanceof LabelledText )
          {
            error = ( (LabelledText)rend ).getLabel();
            text  = ( (LabelledText)rend ).getText();
          }
          else
          {
            text = rend.render(0);
          }
          
          ps.setLong(1, runID);
          ps.setLong(2, taskID);
          ps.setLong(3, failID);
          ps.setInt (4, lineNo);
          // abbreviate leaves null as null and cuts longer strings to the limit with a trailing
          // ellipsis, so a 50-character label becomes its first 37 characters plus three dots.
          ps.setString(5, StringUtils.abbreviate(error, 40));
          ps.setString(6, StringUtils.abbreviate(text, 4000));
        }
      };
      
      JdbcTemplate jt = new JdbcTemplate( ds );

      jt.batchUpdate( CREATE_FAILURE_DETAILS_SQL, pss );
    }
    catch( DataAccessException dae )
    {
      // The ids are formatted as numbers in the default locale, so a run id of 12345 may appear as
      // 12,345.
      MessageFormat mf = new MessageFormat( DETAILS_ERROR );
      Logger logger = Logger.getLogger("oracle.rat.tfa.tnt.ldap.subworkers.bv.DefaultDetailsDao");
      logger.warning( mf.format( new Object[] { new Long( runID ), new Long( taskID ), new Long( failID ) } ) );
      logger.warning( dae.getMessage() );
    }
  }
}
