package oracle.rat.tfa.util;

/** Thrown by TFAMain to skip startup when the status file already says stop. */
public class BogusException extends Exception {
}
