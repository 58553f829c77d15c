/*
 * An unchecked exception, so methods need not declare it; it carries a message and its wrapped
 * cause.
 */
package ch.admin.smclient.service.exceptions;

public class SmClientShutdownException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public SmClientShutdownException(String message, Throwable cause) {
        super(message, cause);
    }
}
