/*
 * Inspects and drains the dead-letter queue named by Constants.QUEUE_DLQ_NAME, using JmsTemplate
 * for browsing and selector-based receives and JMSHelper for plain consumes, sends and resolving a
 * message's target queue. A cron schedule calls checkDlqForMessages, which only browses and logs
 * an error while anything is waiting. The collect methods browse without removing anything.
 * requeueFirst and requeueMessage consume one message and resend it to the resolved queue, or back
 * to the DLQ when none resolves; dropFirst and dropMesssage consume and discard.
 */
package ch.admin.smclient.process.queue;

import ch.admin.smclient.process.basic.Constants;
import ch.admin.smclient.process.queue.exception.SMClientJMSException;
import ch.admin.smclient.process.queue.util.JMSHelper;

import jakarta.jms.JMSException;
import jakarta.jms.Message;
import jakarta.jms.TextMessage;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class DLQMonitor {
    private static final Logger log = LoggerFactory.getLogger(DLQMonitor.class);

    @Autowired
    private JMSHelper jmsHelper;
    @Autowired
    private JmsTemplate jmsTemplate;

    public DLQMonitor() {
        log.info("Create the DLQMonitor instance.");
    }

    /**
     * Six-field Spring cron: second 0 of every fifth minute from minute 0, so it runs at minutes
     * 0, 5, 10 … 55 of each hour.
     */
    @Scheduled(cron = "0 0/5 * * * ?")
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void checkDlqForMessages() {
        try {
            if (hasMessages()) {
                log.error("[DLQ] - messages found on DLQ! Please verify...");
            }
        } catch (SMClientJMSException e) {
            // Logs the original exception wrapped by hasMessages, not the wrapper, and ends the
            // failure here so it does not propagate out of the scheduled run.
            log.error("Error during DLQ browsing, cannot check for messages on DLQ", e.getCause());
        }
    }

    private String getDlq() {
        return Constants.QUEUE_DLQ_NAME;
    }

    /**
     * Escapes single quotes so the value can be used inside a JMS selector string literal.
     */
    private static String quoteSelectorValue(String value) {
        // Doubling each quote keeps the id inside the selector's string literal, e.g. a'b becomes
        // a''b. A null id stays null and concatenates as the text null, giving JMSMessageID =
        // 'null'.
        return value == null ? null : value.replace("'", "''");
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public boolean hasMessages() throws SMClientJMSException {
        try {
            String dlq = getDlq();
            if (dlq != null) {
                // Only asks whether a first element exists, so nothing is read or removed from the
                // DLQ; a null result from browse counts as no messages.
                Boolean hasMessage = jmsTemplate.browse(dlq, (session, browser) -> {
                    Enumeration<?> e = browser.getEnumeration();
                    return e.hasMoreElements();
                });
                return hasMessage != null && hasMessage;
            } else {
                log.warn("DLQ does not exist");
                return false;
            }
        } catch (Exception e) {
            // Checked and runtime exceptions alike leave as SMClientJMSException, which
            // checkDlqForMessages catches to log instead of fail.
            throw new SMClientJMSException(e);
        }
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public List<String> collectContentAsJson() throws SMClientJMSException {
        // Returns the text of each DLQ message in browse order without removing any; an empty DLQ
        // gives an empty list.
        return jmsTemplate.browse(getDlq(), (session, browser) -> {
            List<String> result = new ArrayList<>();
            Enumeration<?> enumeration = browser.getEnumeration();

            while (enumeration.hasMoreElements()) {
                // A message that is not a TextMessage makes this cast throw ClassCastException,
                // failing the whole call.
                TextMessage textMessage = (TextMessage) enumeration.nextElement();
                result.add(textMessage.getText());
            }

            return result;
        });
    }

    @Transactional
    public List<TextMessage> collectDlqMessages() throws SMClientJMSException {
        // Same browse and cast as collectContentAsJson, but returns the TextMessage objects so
        // callers can read headers and properties.
        return jmsTemplate.browse(getDlq(), (session, browser) -> {
            List<TextMessage> result = new ArrayList<>();
            Enumeration<?> enumeration = browser.getEnumeration();

            while (enumeration.hasMoreElements()) {
                TextMessage textMessage = (TextMessage) enumeration.nextElement();
                result.add(textMessage);
            }

            return result;
        });
    }

    /**
     * Takes the first DLQ message and sends it to the queue resolved from its headers, in a new
     * transaction. Returns true only if a message was resent; one without a resolvable target goes
     * back to the DLQ.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public boolean requeueFirst() throws SMClientJMSException {
        Message message;
        try {
            // Takes the head of the DLQ through JMSHelper; null means the DLQ was empty and the
            // method returns false.
            message = consumeMessage();
            if (message != null) {
                String resolved = jmsHelper.getOriginalQueue(message);
                if (resolved == null) {
                    log.error("Cannot resolve original queue for the first message on DLQ");
                    // Sent again as a new message, since the consume already took it off the DLQ.
                    jmsHelper.sendMessage(getDlq(), message);
                    return false;
                }
                jmsHelper.sendMessage(resolved, message);
                // The log argument parses the body as StringMessage JSON; a body that does not
                // parse throws SMClientJMSException here, after the send has happened.
                log.info("[DLQ] Message has been resent: {}", StringMessage.buildFromMessage(message));
            }
        } catch (JMSException e) {
            throw new SMClientJMSException(e);
        }
        return message != null;
    }

    @Transactional
    public boolean requeueMessage(String messageId) throws SMClientJMSException {
        Message message;
        try {
            // For messageId abc the selector is JMSMessageID = 'abc'; quoting keeps a single quote
            // in the id from ending the literal.
            String selector = "JMSMessageID = '" + quoteSelectorValue(messageId) + "'";
            // Consumes only the matching message; null means no match, and the method then returns
            // false.
            message = this.jmsTemplate.receiveSelected(getDlq(), selector);
            if (message != null) {
                String resolved = jmsHelper.getOriginalQueue(message);
                // Without a resolvable target the method returns false, and the message goes back
                // to the DLQ.
                if (resolved == null) {
                    log.error("Cannot resolve original queue for message with id {}", messageId);
                    jmsHelper.sendMessage(getDlq(), message);
                    return false;
                }
                jmsHelper.sendMessage(resolved, message);
                log.info("[DLQ] Message has been resent: {}", StringMessage.buildFromMessage(message));
            } else {
                log.warn("Message with id {} not found on DLQ", messageId);
            }
        } catch (JMSException e) {
            throw new SMClientJMSException(e);
        }
        return message != null;
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public boolean dropFirst() throws SMClientJMSException {
        // The consumed message is not sent anywhere; logging is all that follows.
        Message message = consumeMessage();

        if (message != null) {
            // Parsing for the log line can throw SMClientJMSException for a non-JSON body, after
            // the message was already consumed.
            log.warn("[DLQ] Message has been dropped: {}", StringMessage.buildFromMessage(message));
        }

        return message != null;
    }

    private Message consumeMessage() {
        return jmsHelper.consumeMessage(getDlq());
    }

    /**
     * The JMSException is swallowed, so null means either no resolvable queue or a failure reading
     * the message.
     */
    public String getOriginalQueue(TextMessage message) {
        try {
            return jmsHelper.getOriginalQueue(message);
        } catch (JMSException e) {
            // ignore
        }
        return null;
    }

    public void dropMesssage(String messageId) {
        String selector = "JMSMessageID = '" + quoteSelectorValue(messageId) + "'";
        // The received message is discarded, and the log line below is written whether or not one
        // matched.
        jmsTemplate.receiveSelected(getDlq(), selector);
        log.info("Dropping message with id {} from DLQ", messageId);
    }

}
