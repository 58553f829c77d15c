package ch.admin.smclient.model.validate.message;

import lombok.Value;

/**
 * The answer a message definition asks for, by its subtype.
 */
@Value
public class Answer {
    String subtype;
}
