/*
 * A checked exception that carries a message together with the cause it wraps.
 */
package ch.admin.smclient.service.exceptions;

public class PDFANotPossibleException extends Exception {
    private static final long serialVersionUID = 1L;

    public PDFANotPossibleException(String message, Throwable cause) {
        super(message, cause);
    }
}
