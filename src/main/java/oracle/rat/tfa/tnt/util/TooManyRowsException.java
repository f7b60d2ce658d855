/*
 * Unchecked, message-only exception, so it passes through methods without a throws clause.
 */
package oracle.rat.tfa.tnt.util;

public class TooManyRowsException extends RuntimeException {

    public TooManyRowsException(String message) {
        super(message);
    }
}
