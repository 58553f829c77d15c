/*
 * Pairs a message identifier with the process instance that handles it; that instance is held
 * either as a numeric id or as a BPMN process id, depending on which constructor was used, and the
 * other field stays null.
 */
package ch.admin.smclient.model;

import lombok.Getter;

/**
 * Maps a message identifier to the process instance that handles it.
 */
@Getter
public class ProcessMapping {

    private final MessageIdentifier messageIdentifier;
    private Long processId;
    private String bpmnProcessId;

    public ProcessMapping(MessageIdentifier messageIdentifier, Long processId) {
        this.messageIdentifier = messageIdentifier;
        this.processId = processId;
    }

    public ProcessMapping(MessageIdentifier messageIdentifier, String bpmnProcessId) {
        this.messageIdentifier = messageIdentifier;
        this.bpmnProcessId = bpmnProcessId;
    }

    public String getProcessName() {
        return messageIdentifier.getProcessName();
    }

    @Override
    public String toString() {
        // Shows only the BPMN id, so a mapping built with a numeric id prints "-> null".
        return messageIdentifier + " -> " + bpmnProcessId;
    }
}
