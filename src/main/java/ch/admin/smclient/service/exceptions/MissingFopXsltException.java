/*
 * A checked exception that carries a message together with the cause it wraps.
 */
package ch.admin.smclient.service.exceptions;

public class MissingFopXsltException extends Exception {
    private static final long serialVersionUID = 1L;

    public MissingFopXsltException(String message, Throwable cause) {
        super(message, cause);
    }
}
