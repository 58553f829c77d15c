package ch.admin.smclient.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Validation outcome of one message inside a (grouped) message zip.
 */
@Getter
@Setter
public class GroupedMessageAudit {

    private final Message message;
    private final String internalMessageId;
    private String errorText;

    public GroupedMessageAudit(Message message, String internalMessageId) {
        this.message = message;
        this.internalMessageId = internalMessageId;
    }
}
