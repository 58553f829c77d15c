/*
 * A checked exception of the application that carries a message and its wrapped cause.
 */
package ch.admin.smclient.service.exceptions;

public class SmClientApplicationException extends Exception {
    private static final long serialVersionUID = 1L;

    public SmClientApplicationException(String message, Throwable cause) {
        super(message, cause);
    }
}
