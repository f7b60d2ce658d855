/*
 * An unchecked exception carrying only a message; callers need not declare it.
 */
package oracle.rat.tfa.tnt.util;

public class NoDataFoundException extends RuntimeException {

    public NoDataFoundException(String message) {
        super(message);
    }
}
