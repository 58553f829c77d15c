package ch.admin.smclient.model;

import java.io.Serializable;

import lombok.Value;

/**
 * Identifies the process of a message: its message id, the mandant's sedex id and the process name.
 */
@Value
public class MessageIdentifier implements Serializable {
    private static final long serialVersionUID = 1L;

    String messageId;
    String sedexId;
    String processName;
}
