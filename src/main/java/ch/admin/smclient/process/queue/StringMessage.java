/*
 * Carries the five string fields of a queue message and converts it to and from JSON.
 * buildFromMessage reads a JMS body as a String and hands it to buildFromJson, which binds it
 * through the annotated constructor; toString writes the same five property names back, so its
 * output is in the form buildFromJson reads. The nested builder assembles instances in code
 * without any checks.
 */
package ch.admin.smclient.process.queue;

import ch.admin.smclient.process.queue.exception.SMClientJMSException;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.jms.JMSException;
import jakarta.jms.Message;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StringMessage {
    private static final Logger log = LoggerFactory.getLogger(StringMessage.class);

    /**
     * Property names shared by the Jackson constructor and toString, keeping reading and writing
     * in step.
     */
    private static final String ATTRIBUTE_ID = "id";
    private static final String ATTRIBUTE_MESSAGE_ID = "messageId";
    private static final String ATTRIBUTE_PROCESS_INSTANCE_ID = "processInstanceId";
    private static final String ATTRIBUTE_RECIPIENT_ID = "recipientId";
    private static final String ATTRIBUTE_CALLBACK_MESSAGE = "callbackMessage";

    private final String id;
    private final String messageId;
    private final String recipientId;
    private final String processInstanceId;
    private final String callbackMessage;

    /**
     * With required = true Jackson rejects JSON lacking any of the five properties; the builder
     * calls this constructor directly and may pass nulls.
     */
    @JsonCreator
    public StringMessage(@JsonProperty(value = ATTRIBUTE_ID, required = true) final String id, @JsonProperty(value = ATTRIBUTE_MESSAGE_ID, required = true) final String messageId, @JsonProperty(value = ATTRIBUTE_RECIPIENT_ID, required = true) final String recipientId, @JsonProperty(value = ATTRIBUTE_PROCESS_INSTANCE_ID, required = true) final String processInstanceId, @JsonProperty(value = ATTRIBUTE_CALLBACK_MESSAGE, required = true) final String callbackMessage) {
        this.id = id;
        this.messageId = messageId;
        this.recipientId = recipientId;
        this.processInstanceId = processInstanceId;
        this.callbackMessage = callbackMessage;
    }

    public static StringMessage buildFromJson(final String messageReceived) throws SMClientJMSException {
        log.info("Build the StringMessage from provided json: {}", messageReceived);

        try {
            // A new ObjectMapper is created on every call, separate from any Spring-managed
            // mapper.
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);
            return objectMapper.readValue(messageReceived, StringMessage.class);
        } catch (final JsonProcessingException | NullPointerException ex) {
            log.warn("Parse JSON message into StringMessage failed.", ex);
            throw new SMClientJMSException("JMS message is not correctly formatted. Received " + messageReceived);
        }
    }

    public static StringMessage buildFromMessage(final Message message) throws SMClientJMSException {
        try {
            // getBody(String.class) succeeds for text bodies; other body types raise a
            // JMSException, rethrown as SMClientJMSException.
            String messageBody = message.getBody(String.class);
            log.debug("Message received: {}", messageBody);
            return buildFromJson(messageBody);
        } catch (JMSException e) {
            throw new SMClientJMSException("Unable to get messageBody", e);
        }
    }

    @Override
    public String toString() {
        try {
            ObjectMapper objectMapper = new ObjectMapper();

            ObjectNode objectNode = objectMapper.createObjectNode();
            objectNode.put(ATTRIBUTE_ID, id);
            objectNode.put(ATTRIBUTE_MESSAGE_ID, messageId);
            objectNode.put(ATTRIBUTE_PROCESS_INSTANCE_ID, processInstanceId);
            // recipientId is trimmed and null becomes an empty string, e.g. " 7 " is written as
            // "7"; the other fields are written as they are, null included.
            objectNode.put(ATTRIBUTE_RECIPIENT_ID, StringUtils.trimToEmpty(recipientId));
            objectNode.put(ATTRIBUTE_CALLBACK_MESSAGE, callbackMessage);

            return objectMapper.writeValueAsString(objectNode);
        } catch (final JsonProcessingException ex) {
            log.warn("Create json object failed.", ex);
            // toString cannot throw checked exceptions, so a serialisation failure becomes an
            // unchecked IllegalArgumentException.
            throw new IllegalArgumentException("Create json object failed.", ex);
        }
    }

    public static StringMessageBuilder builder() {
        return new StringMessageBuilder();
    }

    public String getId() {
        return this.id;
    }

    public String getMessageId() {
        return this.messageId;
    }

    public String getRecipientId() {
        return this.recipientId;
    }

    public String getProcessInstanceId() {
        return this.processInstanceId;
    }

    public String getCallbackMessage() {
        return this.callbackMessage;
    }

    /**
     * Mutable builder; unset fields stay null and build passes them straight to the constructor.
     */
    public static class StringMessageBuilder {
        private String id;
        private String messageId;
        private String recipientId;
        private String processInstanceId;
        private String callbackMessage;

        StringMessageBuilder() {
        }

        public StringMessageBuilder id(final String id) {
            this.id = id;
            return this;
        }

        public StringMessageBuilder messageId(final String messageId) {
            this.messageId = messageId;
            return this;
        }

        public StringMessageBuilder recipientId(final String recipientId) {
            this.recipientId = recipientId;
            return this;
        }

        public StringMessageBuilder processInstanceId(final String processInstanceId) {
            this.processInstanceId = processInstanceId;
            return this;
        }

        public StringMessageBuilder callbackMessage(final String callbackMessage) {
            this.callbackMessage = callbackMessage;
            return this;
        }

        public StringMessage build() {
            return new StringMessage(this.id, this.messageId, this.recipientId, this.processInstanceId, this.callbackMessage);
        }

        @Override
        public String toString() {
            // Plain concatenation of the current field values, not JSON like
            // StringMessage.toString.
            return "StringMessage.StringMessageBuilder(id=" + this.id + ", messageId=" + this.messageId + ", recipientId=" + this.recipientId + ", processInstanceId=" + this.processInstanceId + ", callbackMessage=" + this.callbackMessage + ")";
        }
    }
}
