/*
 * Hands each batch task straight to the given pooled executor through execute, with no scheduling
 * of its own.
 */
package oracle.rat.tfa.tnt.ldap.subworkers.bv;

import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;

import oracle.rat.tfa.tnt.ldap.subworkers.BatchTaskSubmitter;

public class DefaultBatchTaskSubmitter implements BatchTaskSubmitter
{
  public void submitTask( PooledExecutor pool, BatchTask task ) throws InterruptedException
  {
    pool.execute( task );    
  }
}
