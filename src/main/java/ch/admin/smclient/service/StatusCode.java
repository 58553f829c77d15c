/*
 * Lists the outcomes of a step on a message, each with the fixed text returned by getMessage. Its
 * nested MessageType enum names the files of a message zip and of a sedex message, each split into
 * base name and suffix.
 */
package ch.admin.smclient.service;

/**
 * Outcome of a step on a message, with the text written to audits and error files.
 */
public enum StatusCode {
    NO_ERROR("no error"),
    GENERAL_ERROR("general error"),
    INVALID_MESSAGE("invalid message"),
    PARTIALLY_VALID("partially valid message"),
    MISSING_MESSAGE("missing message"),
    NOT_AUTHORIZED_TO_SEND("not authorized to send"),
    PDF_ERROR("pdf generation failed"),
    SCRIPT_ERROR("script execution failed"),
    TIMEOUT_MONITORING_ANSWER("no monitoring answer received in time"),
    TIMEOUT_SEDEX_RECEIPT("no sedex receipt received in time");

    /**
     * The files of a message zip and of a sedex message.
     */
    public enum MessageType {
        /**
         * getFileName joins the two parts, e.g. "message" and ".xml" give "message.xml".
         */
        MESSAGE_XML_NAME("message", ".xml"),
        HEADER_XML_NAME("header", ".xml"),
        ERROR_XML_NAME("error", ".xml"),
        /**
         * SEDEX_EVENLOPE and ELM_ENVELOPE carry the same parts, so both give "Envelope.xml".
         */
        SEDEX_EVENLOPE("Envelope", ".xml"),
        ELM_ENVELOPE("Envelope", ".xml");

        private final String fileNameNoSuffix;
        private final String suffix;

        MessageType(String fileNameNoSuffix, String suffix) {
            this.fileNameNoSuffix = fileNameNoSuffix;
            this.suffix = suffix;
        }

        public String getFileName() {
            return fileNameNoSuffix + suffix;
        }

        public String getFileNameNoSuffix() {
            return fileNameNoSuffix;
        }
    }

    private final String message;

    StatusCode(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
