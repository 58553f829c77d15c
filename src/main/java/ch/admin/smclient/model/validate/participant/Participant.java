package ch.admin.smclient.model.validate.participant;

import lombok.Value;

/**
 * A participant of a message definition, with the municipality it stands for, if any.
 */
@Value
public class Participant {
    String sedexId;
    String municipalityId;
}
