/*
 * Enumerates the BPMN message events that processes correlate on. Each constant pairs the event
 * name with the process variable that holds the correlation recipient id. Constants built with one
 * argument use "recipientId" as that variable, and valueOfName maps an event name back to its
 * constant.
 */
package ch.admin.smclient.process.util;

import java.util.Arrays;

public enum BpmnMessages {

    MONITORING_ANSWER_ARRIVED("monitoringAnswerArrived"),

    PDF_GENERATION_FINISHED("pdfGenFinished", "corrRecIdPdfFin"),

    PDF_GENERATION_REQUESTED("pdfGenRequested", "corrRecIdPdfReq"),

    RECEIPT_ARRIVED("receiptArrived", "correlationRecipientId"),

    VALIDATION_FINISHED("validationFinished"),

    VALIDATION_REQUESTED("validationRequested"),

    ELM_SENT_CONFIRMED("elmSentConfirmed"),

    ELM_SENT_FAILED("elmSentFailed");

    private final String name;
    private final String correlationVarName;

    /**
     * Default correlation variable, shared by every constant declared without a second argument.
     */
    BpmnMessages(final String bpmnMessageName) {
        this.name = bpmnMessageName;
        this.correlationVarName = "recipientId";
    }

    BpmnMessages(final String bpmnMessageName, final String correlationRecipientIdVarName) {
        this.name = bpmnMessageName;
        this.correlationVarName = correlationRecipientIdVarName;
    }

    public static BpmnMessages valueOfName(final String bpmnMessageName) {
        // Matching is exact and case-sensitive. Because the names are distinct, at most one
        // constant matches, and an unknown name throws IllegalArgumentException rather than
        // returning null.
        return Arrays.stream(BpmnMessages.values())
                .filter(e -> e.getName().equals(bpmnMessageName))
                .findAny()
                .orElseThrow(() -> new IllegalArgumentException("No BpmnMessages found with name: " + bpmnMessageName));
    }

    public String getName() {
        return name;
    }

    public String getCorrelationVarName() {
        return correlationVarName;
    }
}
