package ch.admin.smclient.model;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;

/**
 * A message handled by the client: its header data, where its file lies and its audit trail.
 */
@Getter
@Setter
@NoArgsConstructor
public class Message implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The states an audit entry records; the process models name them in their "auditId" properties.
     */
    public enum MessageState {
        UNKNOWN_ACTION, MOVE_ACTION, VALIDATED, AUTHORIZED, SENT_TO_ADAPTER, RECEIPT_RECEIVED, SENT, FAILED,
        PDF_GENERATED, CSV_GENERATED, SCRIPT_EXECUTED, DELIVERED, ANSWERED
    }

    private Long id;
    private String messageId;
    private String senderId;
    private String recipientId;
    private String referenceMessageId;
    private String messageType;
    private String subMessageType;
    private String subject;
    private String action;
    private Boolean testDeliveryFlag;
    private Mandant mandant;
    private String folder;
    private String fileName;
    private File envelope;
    private Document parsedDocument;
    private MessageState messageState;
    private Date lastChange;
    private List<String> invalidMessages = new ArrayList<>();
    private List<Audit> auditTrail;

    public Message(File location) {
        setMessageLocation(location);
    }

    public File getMessageLocation() {
        return folder == null ? null : new File(folder, fileName);
    }

    public void setMessageLocation(File location) {
        folder = location.getAbsoluteFile().getParent();
        fileName = location.getName();
    }

    /**
     * Action 8 (negative) and 9 (positive report) are event reports.
     */
    public boolean isEventReport() {
        return "8".equals(action) || "9".equals(action);
    }

    /**
     * The last part of the message namespace, e.g. "4" for ".../eCH-0058/4".
     */
    public String getVersionSuffix() {
        return parsedDocument == null ? null
                : StringUtils.substringAfterLast(parsedDocument.getRootElement().getNamespaceURI(), "/");
    }

    public void addAuditTrail(Audit audit) {
        if (auditTrail == null) {
            auditTrail = new ArrayList<>();
        }
        auditTrail.add(audit);
    }

    @Override
    public String toString() {
        return "Message[id=" + id + ", messageId=" + messageId + ", " + senderId + " -> " + recipientId + ", type="
                + messageType + "-" + subMessageType + ", " + getMessageLocation() + "]";
    }
}
