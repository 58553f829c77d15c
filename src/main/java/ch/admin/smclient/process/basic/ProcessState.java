/*
 * Serializable per-process state, stored as the engine variable "processState", holding the
 * recipient-keyed messages, each recipient's pair of receipt files, and the status, error text and
 * identifiers of the run.
 */
package ch.admin.smclient.process.basic;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Pair;
import ch.admin.smclient.service.StatusCode;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;

public class ProcessState implements Serializable {
    private static final long serialVersionUID = -6414436888618431388L;

    private File tempDir;
    /**
     * Not initialized here: setMessages must be called before getMessage or setMessage, which
     * otherwise fail on a null map.
     */
    private Map<String, Message> messages;
    /**
     * Per recipient, the first file is the protocol receipt (zip extension) and the second the
     * sedex receipt (any other extension), as filled in by the broker update trigger.
     */
    private Map<String, Pair<File, File>> protocolReceipts = new HashMap<>();
    private StatusCode statusCode;
    private Long processId;
    private String errorText;
    private String bpmnProcessId;

    public File getTempDir() {
        return tempDir;
    }

    public void setTempDir(File tempDir) {
        this.tempDir = tempDir;
    }

    public Message getMessage(String recipientId) {
        return messages.get(recipientId);
    }

    public void setMessage(String recipientId, Message message) {

        messages.put(recipientId, message);
    }

    public void setMessages(Map<String, Message> messages) {
        this.messages = messages;
    }

    public Document getParsedDocument() {
        // Returns the parsed document of whichever message the map's iterator yields first, or
        // null for a missing or empty map.
        if (messages == null || messages.isEmpty()) {
            return null;
        }

        return messages.values().iterator().next().getParsedDocument();
    }

    /**
     * Returns the stored map itself, so changes made by the caller change this state.
     */
    public Map<String, Message> getMessages() {
        return this.messages;
    }

    public Pair<File, File> getProtocolReceipt(String recipientId) {
        return protocolReceipts.get(recipientId);
    }

    public void addProtocolReceipt(String recipientId, Pair<File, File> files) {
        protocolReceipts.put(recipientId, files);
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(StatusCode statusCode) {
        this.statusCode = statusCode;
    }

    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public String getBpmnProcessId() {
        return bpmnProcessId;
    }

    public void setBpmnProcessId(String bpmnProcessId) {
        this.bpmnProcessId = bpmnProcessId;
    }
}
