/*
 * A checked exception that carries a message together with the cause it wraps.
 */
package ch.admin.smclient.service.exceptions;

public class FopTransformationException extends Exception {
    private static final long serialVersionUID = 1L;

    public FopTransformationException(String message, Throwable cause) {
        super(message, cause);
    }
}
