package ch.admin.smclient.model.validate.message;

import lombok.Value;

/**
 * A message type and subtype of the repository.
 */
@Value
public class MessageDefinition {
    String type;
    String subtype;
}
