/*
 * String constants used as BPMN error codes, each value the same as its constant name; the private
 * constructor stops the class from being instantiated.
 */
package ch.admin.smclient.process.util;

public final class BpmnErrorCodes {

    public final static String VALIDATION_ERROR = "VALIDATION_ERROR";
    public final static String NOT_AUTHORIZED_TO_SEND = "NOT_AUTHORIZED_TO_SEND";
    public final static String SEDEX_RECEIPT_ERROR = "SEDEX_RECEIPT_ERROR";
    public final static String PDF_ERROR = "PDF_ERROR";
    public final static String SCRIPT_ERROR = "SCRIPT_ERROR";
    
    private BpmnErrorCodes() {
        super();
    }
    
}
