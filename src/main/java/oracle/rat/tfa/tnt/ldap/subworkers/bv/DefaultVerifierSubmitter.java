/*
 * Runs a Verifier in two steps: openConnections opens each of its connections in array order, and
 * verifyToken verifies a token and then closes every connection, even when verification throws.
 */
package oracle.rat.tfa.tnt.ldap.subworkers.bv;

import oracle.rat.tfa.tnt.ldap.LDAPConnection;
import oracle.rat.tfa.tnt.ldap.Verifier;

public class DefaultVerifierSubmitter implements VerifierSubmitter
{
  /**
   * Credentials in the settings are encoded, as LDAPConnection.open expects.
   */
  public void openConnections(Verifier verifier) throws Exception
  {
    LDAPConnection[] connections = verifier.getConnections();
    for (int i = 0; i < connections.length; i++)
    {
      // An exception here stops the loop, so the later connections stay unopened.
      connections[i].open();
    }
  }

  /**
   * The connections are closed afterwards, whatever the outcome.
   */
  public void verifyToken(Verifier verifier, String token) throws Exception
  {
    try
    {
      verifier.verify(token);
    }
    finally
    {
      LDAPConnection.closeAllConnections(verifier.getConnections());
    }
  }
}
