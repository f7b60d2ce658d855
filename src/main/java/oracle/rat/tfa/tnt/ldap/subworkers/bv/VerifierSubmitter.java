/*
 * DefaultVerifierSubmitter opens the connections in array order and closes them all once
 * verifyToken returns or throws.
 */
package oracle.rat.tfa.tnt.ldap.subworkers.bv;

import oracle.rat.tfa.tnt.ldap.Verifier;

/**
 * Runs a task's Verifier: opens its connections, then verifies the token.
 */
public interface VerifierSubmitter
{
  public void openConnections(Verifier verifier) throws Exception;

  public void verifyToken(Verifier verifier, String token) throws Exception;
}
