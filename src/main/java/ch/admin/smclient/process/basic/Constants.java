package ch.admin.smclient.process.basic;

/**
 * {@code String} constant values used in Spring Beans / Bpmn processes.
 */
public interface Constants {
    /**
     * The name of the String variable in the process containing the recipient id.
     */
    String RECIPIENT_ID_VAR = "recipientId";
    /**
     * Name of {@link ProcessState} variable
     */
    String PROCESSSTATE_KEY = "processState";
    /**
     * Name of the signal when an error happens
     */
    String ERROR_SIGNAL_NAME = "error";

    /**
     * Leading and trailing spaces are kept because the text sits between the status message and "
     * path is ", e.g. message + " due to timeout failure. " + " path is " + path.
     */
    String ADDITIONAL_MSG_TIMEOUT = " due to timeout failure. ";
    String ADDITIONAL_MSG_MISSING_SCRIPT = " due to missing script. ";
    String ADDITIONAL_MSG_FAILED_TO_CREATE_FOLDER = " due to failure of creating folder. ";
    //jms settings
    String QUEUE_VALIDATION_NAME = "/jms/queue/validation";
    /**
     * Priority variants of the validation and PDF queues use the "-prio" suffix.
     */
    String QUEUE_PRIORITY_VALIDATION_NAME = "/jms/queue/validation-prio";
    String QUEUE_PDF_NAME = "/jms/queue/pdf";
    String QUEUE_PRIORITY_PDF_NAME = "/jms/queue/pdf-prio";
    /**
     * Name of dead letter queue.
     */
    String QUEUE_DLQ_NAME = "DLQ";

}
