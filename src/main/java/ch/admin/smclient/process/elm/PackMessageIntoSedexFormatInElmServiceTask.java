/*
 * Builds the sedex envelope file for an ELM message sent to one recipient. execute registers the
 * process with the process broker and gets the parsed message document. That document is either
 * cached on the message or parsed by the producer chosen by process name. It then writes an
 * envelope file from the document and a parameter map. During envelope creation the message type
 * is temporarily set to the ELM sedex type stored by the forwarding gateway, and the resulting
 * file is attached to the message as its envelope.
 */
package ch.admin.smclient.process.elm;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.process.basic.AbstractBpmnAction;
import ch.admin.smclient.process.basic.ProcessBroker;
import ch.admin.smclient.process.basic.SmclientExecution;
import ch.admin.smclient.service.MessageHandler;
import ch.admin.smclient.service.MessageProducer;
import ch.admin.smclient.service.MessageProducerFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.operaton.bpm.engine.delegate.DelegateExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

/**
 * Das {@link PackMessageIntoSedexFormatInElmServiceTask} erstellt einen Umschlag aus den Metadaten und der Domain-Nachricht für den message body.
 *
 */
@Component("packMessageIntoSedexFormatInElmServiceTask")
public class PackMessageIntoSedexFormatInElmServiceTask extends AbstractBpmnAction {
    private static final Logger log = LoggerFactory.getLogger(PackMessageIntoSedexFormatInElmServiceTask.class);

    @Autowired
    private ProcessBroker processBroker;
    @Autowired
    private MessageHandler messageHandler;
    private final MessageProducerFactory messageProducerFactory;

    /**
     * The factory is injected lazily, so the real instance is resolved only when execute first
     * calls it.
     */
    public PackMessageIntoSedexFormatInElmServiceTask(@Lazy final MessageProducerFactory messageProducerFactory) {
        this.messageProducerFactory = messageProducerFactory;
    }


    public void execute(DelegateExecution execution) throws Exception {
        SmclientExecution smce = smcExecution(execution);

        String recipientId = smce.getRecipientId();
        String sedexId = smce.getSedexId();
        Message message = smce.getMessage();
        String processName = smce.getProcessName();

        MessageProducer messageProducer = messageProducerFactory.getInstance(processName);

        File messageLocation = message.getMessageLocation();
        log.debug("packing message {} into sedex format", messageLocation);
        File envlFile = MessageHandler.createEnvelopeFileLocation(messageLocation);

        processBroker.registerBpmnProcess(message.getMessageId(), sedexId, execution.getProcessInstanceId(), processName);

        Document parsedMessage = getParsedMessage(message, messageProducer);
        Map<String, Object> envelopeParams = getEnvelopeParams(message, sedexId, recipientId);

        // the envelope is created with the ELM sedex message type, then the original type is restored
        String correctMessageType = message.getMessageType();
        // Set by ForwardMessageToCommuneGateway when a matching participant was found; if the
        // variable is absent, the envelope is built with a null message type.
        String msgType = (String) execution.getVariable(ForwardMessageToCommuneGateway.ELM_SEDEX_MESSAGE_TYPE);
        message.setMessageType(msgType);

        messageHandler.createEnvelopeFile(envlFile, parsedMessage, envelopeParams);
        // The original type is restored only when envelope creation returns normally; an exception
        // leaves the ELM type on the message.
        message.setMessageType(correctMessageType);
        message.setEnvelope(envlFile);
    }

    private Map<String, Object> getEnvelopeParams(Message message, String sedexId, String recipientId) {
        Map<String, Object> result = new HashMap<>();

        result.put("messageDate", new Date());
        result.put("messageId", message.getMessageId());
        result.put("message", message);
        result.put("senderId", sedexId);
        // The envelope lists exactly one recipient, the execution's recipient id.
        ArrayList<String> recipients = new ArrayList<>(1);
        recipients.add(recipientId);
        result.put("recipientIds", recipients);
        return result;
    }

    static Document getParsedMessage(Message message, MessageProducer messageProducer) throws IOException {
        return getParsedMessage(message, messageProducer, false);
    }

    /**
     * Returns the message's cached document unless it is missing or forceParsing is set. In that
     * case the file is parsed again and the document of the first message in the producer's result
     * is used, which throws if that result is empty.
     */
    static Document getParsedMessage(Message message, MessageProducer messageProducer, boolean forceParsing) throws IOException {
        Document result = message.getParsedDocument();
        if (result == null || forceParsing) {
            Message firstMessage = messageProducer.parseMessageToSend(message.getMessageLocation()).values().iterator().next();
            result = firstMessage.getParsedDocument();
        }
        return result;
    }
}
