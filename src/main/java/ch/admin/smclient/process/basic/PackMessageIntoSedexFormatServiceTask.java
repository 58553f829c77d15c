package ch.admin.smclient.process.basic;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.MessageHandler;
import ch.admin.smclient.service.MessageProducer;
import ch.admin.smclient.service.MessageProducerFactory;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Packs a message into sedex format by creating its envelope file.
 */
@Component("packMessageIntoSedexFormatServiceTask")
public class PackMessageIntoSedexFormatServiceTask extends SmclientDelegate {

    private static final Logger log = LoggerFactory.getLogger(PackMessageIntoSedexFormatServiceTask.class);
    private final MessageHandler messageHandler;
    private final MessageProducerFactory messageProducerFactory;

    /**
     * Both collaborators are injected lazily as proxies resolved on first use, so they need not
     * exist when this bean is constructed.
     */
    public PackMessageIntoSedexFormatServiceTask(@Lazy final MessageProducerFactory messageProducerFactory, @Lazy final MessageHandler messageHandler) {
        this.messageProducerFactory = messageProducerFactory;
        this.messageHandler = messageHandler;
    }

    @Override
    public void doExecute(SmclientExecution execution) throws Exception {
        Message message = execution.getMessage();
        MessageProducer messageProducer = messageProducerFactory.getInstance(execution.getProcessName());
        File messageLocation = message.getMessageLocation();
        log.debug("packing message {} into sedex format", messageLocation);
        //create file location
        File envlFile = MessageHandler.createEnvelopeFileLocation(messageLocation);
        Document parsedMessage = getParsedMessage(message, messageProducer);
        Map<String, Object> envelopeParams = getEnvelopeParams(message);
        messageHandler.createEnvelopeFile(envlFile, parsedMessage, envelopeParams);

        // Set only after the envelope file was written, so a failure above leaves the message
        // without an envelope reference.
        message.setEnvelope(envlFile);
    }

    /**
     * Return parsed message.
     * This method calls {@link #getParsedMessage(ch.admin.smclient.model.Message,
     * ch.admin.smclient.service.MessageProducer, boolean)} with <tt>forceParsing=false</tt>.
     *
     * @param message the message to handle.
     * @param messageProducer to retrieve the message from.
     * @return Return parsed message.
     * @throws IOException IOException.
     * @see #getParsedMessage(ch.admin.smclient.model.Message,
     * ch.admin.smclient.service.MessageProducer, boolean)
     */
    private Document getParsedMessage(Message message, MessageProducer messageProducer) throws IOException {
        // Always false from this class, so a document already parsed on the message is reused.
        return getParsedMessage(message, messageProducer, false);
    }

    /**
     * Construct Map of EnvelopeParams.
     *
     * @return Map of EnvelopeParams.
     */
    private Map<String, Object> getEnvelopeParams(Message message) {
        Map<String, Object> result = new HashMap<>();
        // Current time of packing, not a date taken from the message.
        result.put("messageDate", new Date());
        result.put("messageId", message.getMessageId());
        // each recipient's copy is a sedex message of its own, addressed to that recipient only
        result.put("recipientIds", List.of(message.getRecipientId()));
        return result;
    }

    /**
     * Return parsed message.
     *
     * @param message the message to handle.
     * @param messageProducer messageProducer to parse the message with.
     * @param forceParsing forceParsing if true, the parsing is forced. Default doesn't
     * force parsing.
     * @return Return parsed message.
     * @throws IOException IOException.
     */
    private Document getParsedMessage(Message message, MessageProducer messageProducer, boolean forceParsing)
            throws IOException {
        Document result = message.getParsedDocument();
        if (result == null || forceParsing) {
            // Only the first entry of the returned map is used. An empty map throws
            // NoSuchElementException.
            Message firstMessage = messageProducer.parseMessageToSend(message.getMessageLocation()).values().iterator().next();
            result = firstMessage.getParsedDocument();
        }
        return result;
    }

}
