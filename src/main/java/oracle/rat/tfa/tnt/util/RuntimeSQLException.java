/*
 * Keeps the original SQLException as the cause, so its details stay reachable through getCause.
 */
package oracle.rat.tfa.tnt.util;

/** A database error, thrown unchecked. */
public class RuntimeSQLException extends RuntimeException {

    public RuntimeSQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
