package ch.admin.smclient.model.validate.message;

import lombok.Value;

/**
 * The answer a message definition asks for: its subtype and the template that builds it.
 */
@Value
public class Answer {
    String subtype;
    String template;
}
