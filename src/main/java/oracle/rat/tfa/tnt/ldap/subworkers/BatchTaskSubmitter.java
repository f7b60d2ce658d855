/*
 * Abstracts how a batch task is handed to a pooled executor, so the submission step can be
 * replaced.
 */
package oracle.rat.tfa.tnt.ldap.subworkers;

import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;

import oracle.rat.tfa.tnt.ldap.subworkers.bv.BatchTask;

public interface BatchTaskSubmitter 
{
  public void submitTask( PooledExecutor pool, BatchTask task ) throws InterruptedException;  
}
