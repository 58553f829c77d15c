/*
 * A checked exception for a message that is too big. It carries the full text as the exception
 * message and a separate short text that getShortMessage returns for audits.
 */
package ch.admin.smclient.service.exceptions;

public class MessageTooBigException extends Exception implements HasAuditErrorMessage {
    private static final long serialVersionUID = 1L;

    private final String shortMessage;

    public MessageTooBigException(String shortMessage, String message) {
        super(message);
        this.shortMessage = shortMessage;
    }

    @Override
    public String getShortMessage() {
        return shortMessage;
    }
}
