package ch.admin.smclient.model;

import java.io.Serializable;
import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * One entry of a message's audit trail: the state the message reached, where it lay and why it
 * failed.
 */
@Getter
@Setter
public class Audit implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private Message.MessageState state;
    private String error;
    private String fileName;
    private String folder;
    private String oldFileName;
    private String oldFolder;
    private Date date = new Date();

    public Audit(Message message) {
        updateAudit(message);
    }

    public void updateAudit(Message message) {
        state = message.getMessageState();
        fileName = message.getFileName();
        folder = message.getFolder();
    }
}
