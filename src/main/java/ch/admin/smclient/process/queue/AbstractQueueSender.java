/*
 * Base for process steps that hand a message to a JMS queue and resume later through a callback.
 * doExecute builds a StringMessage from the execution and asks the subclass for the queue name. It
 * then sends the message with a scheduled delivery time of now plus the configured delay.
 * Subclasses supply the queue choice, the PDF-step flag and the callback message name;
 * AbstractQueueReceiver uses that name to find the waiting execution. isPriority picks the
 * priority queue only for messages within the configured file count and XML size limits.
 */
package ch.admin.smclient.process.queue;

import ch.admin.smclient.process.basic.SmclientDelegate;
import ch.admin.smclient.process.basic.SmclientExecution;
import ch.admin.smclient.service.repository.FileRepository;
import ch.admin.smclient.util.ZipTool;

import java.io.File;

import org.apache.activemq.artemis.api.core.Message;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.core.JmsTemplate;

public abstract class AbstractQueueSender extends SmclientDelegate {

    private final Logger LOGGER = LoggerFactory.getLogger(getClass());
    /**
     * Header the Artemis broker reads for delayed delivery; its value is an absolute epoch time in
     * milliseconds.
     */
    public static final String AMQ_SCHEDULED_DELIVERY_TIME = Message.HDR_SCHEDULED_DELIVERY_TIME.toString();

    @Autowired
    private JmsTemplate jmsTemplate;

    @Autowired
    private FileRepository fileRepository;

    protected abstract String getQueueNameForLookup(SmclientExecution execution);

    protected abstract boolean isPdfStep();

    protected abstract String callbackMessage();

    @Override
    public void doExecute(final SmclientExecution execution) {
        final StringMessage jmsMessageBody = getJMSMessageBody(execution);
        final long delay = fileRepository.getJMSDeliveryDelayInMillis();
        LOGGER.debug(">> Sending StringMessage with delay: {}, message: {}", delay, jmsMessageBody);

        final String queueName = getQueueNameForLookup(execution);

        jmsTemplate.convertAndSend(queueName, jmsMessageBody, message -> {
            // An absolute time, not a duration. For example, a delay of 5000 at current time T
            // gives T+5000, so the broker holds the message for about five seconds, and a delay of
            // 0 delivers it right away.
            message.setLongProperty(AMQ_SCHEDULED_DELIVERY_TIME, System.currentTimeMillis() + delay);
            return message;
        });
    }

    protected StringMessage getJMSMessageBody(final SmclientExecution execution) {
        final ch.admin.smclient.model.Message smcMessage = execution.getMessage();
        LOGGER.info("Current smcMessage: {}", smcMessage);
        // A null id is only logged. String.valueOf then sends the four-letter text "null" as the
        // id.
        if (smcMessage.getId() == null) {
            LOGGER.warn("No ID delivered in smcMessage: {}", smcMessage);
        }
        // trimToEmpty turns a null recipientId into an empty string, which the receiver treats as
        // "no recipient filter".
        final StringMessage message = StringMessage.builder()
                .id(String.valueOf(smcMessage.getId()))
                .messageId(smcMessage.getMessageId())
                .processInstanceId(execution.getProcessInstanceId())
                .recipientId(StringUtils.trimToEmpty(execution.getRecipientId()))
                .callbackMessage(callbackMessage())
                .build();
        LOGGER.info("Prepared message: {}", message);
        return message;
    }

    /**
     * Priority requires passing both checks. For example, with maxMessages 10, a zip holding more
     * than 10 files goes to the standard queue, as does one whose XML exceeds maxSize. The limits
     * are read per sedexId, domain and step kind.
     */
    protected boolean isPriority(SmclientExecution execution) {
        try {
            int maxMessages = directoryRepository.getMaxNumMsg(execution.getSedexId(), isPdfStep(), execution.getDomain());
            int maxSize = directoryRepository.getMaxSize(execution.getSedexId(), isPdfStep(), execution.getDomain());
            File location = execution.getMessage().getMessageLocation();
            if (ZipTool.hasMoreFileThan(maxMessages, location)) {
                logUsedQueue("standard", execution);
                return false;
            }
            if (ZipTool.isXMLMessageSizeBiggerThan(maxSize, location)) {
                logUsedQueue("standard", execution);
                return false;
            }
            logUsedQueue("priority", execution);
            return true;
        } catch (Exception e) {
            LOGGER.error("Failed reading message while evaluating priority rules, assuming non-priority", e);
            return false;
        }
    }

    private void logUsedQueue(String eventType, SmclientExecution execution) {
        LOGGER.debug(">> Sending '{}' event from '{}' for process instance id: {}", eventType, getClass().getSimpleName(),
                execution.getProcessInstanceId());
    }
}
