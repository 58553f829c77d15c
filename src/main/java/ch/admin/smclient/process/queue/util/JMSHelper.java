/*
 * Wraps a Spring JmsTemplate to send, receive and re-route JMS messages. The overloads that take a
 * String resolve the queue by name through the template. The scheduled send stores the original
 * destination name and an absolute delivery time on each outgoing message, so a later consumer can
 * see where the message came from.
 */
package ch.admin.smclient.process.queue.util;

import ch.admin.smclient.process.queue.AbstractQueueSender;

import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.stereotype.Component;

@Component
public class JMSHelper {

    private static final String AMQ_ORIGINAL_QUEUE = "_AMQ_ORIG_QUEUE";
    public static final String ORIGINAL_DESTINATION = "originalDestination";

    private static final Logger LOGGER = LoggerFactory.getLogger(JMSHelper.class);

    @Autowired
    private JmsTemplate jmsTemplate;

    /**
     * Returns null when the message carries no such property, meaning the broker did not set an
     * original queue on it.
     */
    public String getOriginalQueue(final Message message) throws JMSException {
        return message.getStringProperty(AMQ_ORIGINAL_QUEUE);
    }

    public void sendMessage(final Destination destination, final Message message) {
        jmsTemplate.convertAndSend(destination, message);
    }

    public void sendMessage(final String destination, final Message message) {
        // The creator ignores the session and returns the existing message unchanged, so its body
        // and properties go out as they are.
        jmsTemplate.send(destination, session -> message);
    }

    public void sendMessage(final String jmsMessageBody, final String originalDestinationName,
        final long delay, final Destination destination) throws JMSException {
        jmsTemplate.convertAndSend(destination, jmsMessageBody, message -> {
            LOGGER.info("Send message: {}", message);
            message.setStringProperty(ORIGINAL_DESTINATION, originalDestinationName);
            // The relative delay becomes absolute epoch milliseconds: a delay of 5000 at time
            // 1,000,000 gives 1,005,000.
            message.setLongProperty(AbstractQueueSender.AMQ_SCHEDULED_DELIVERY_TIME, System.currentTimeMillis() + delay);
            return message;
        });
    }

    public Message consumeMessage(final String destination) {
        // Returns null if nothing arrives within the template's receive timeout.
        return jmsTemplate.receive(destination);
    }
}
