package ch.admin.smclient.process.queue.exception;

/**
 * Checked exception for JMS failures in the queue layer, so callers must catch or declare it. The
 * constructors only pass their arguments on to Exception.
 */
public class SMClientJMSException extends Exception {


    private static final long serialVersionUID = 1L;

    /**
     * Instantiates a new sM client jms exception.
     *
     * @param message the message
     * @param cause the cause
     */
    public SMClientJMSException(final String message, final Throwable cause) {
        super(message, cause);
    }

    /**
     * Instantiates a new sM client jms exception.
     *
     * @param cause the cause
     */
    public SMClientJMSException(final Throwable cause) {
        super(cause);
    }

    /**
     * Instantiates a new sM client jms exception.
     *
     * @param message the message
     */
    public SMClientJMSException(final String message) {
        super(message);
    }

}
