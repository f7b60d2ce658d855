/*
 * prepare receives the plug-in itself and may throw any exception.
 */
package oracle.rat.tfa.tnt.pvm;

/**
 * Prepares a plug-in before it verifies (an attribute rule's pvmpreparer), e.g. by rewriting its
 * pvmparams.
 */
public interface Preparer
{
  public void prepare(Verifiable v) throws Exception;
}
