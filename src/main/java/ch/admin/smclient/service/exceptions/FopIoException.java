/*
 * A checked exception that carries a message and the cause it wraps.
 */
package ch.admin.smclient.service.exceptions;

public class FopIoException extends Exception {
    private static final long serialVersionUID = 1L;

    public FopIoException(String message, Throwable cause) {
        super(message, cause);
    }
}
