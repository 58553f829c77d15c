/*
 * Re-parses a received message from its stored file, but only when the origin process is the
 * receive process of the eCH-0058 v4 or ELM domain; otherwise the message is returned unchanged.
 * The re-parsed object takes over the mandant, message id, database id and non-empty action of the
 * original, so it can stand in for it. If parsing fails with an IOException, the original message
 * is kept.
 */
package ch.admin.smclient.process.util;

import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.DomainParameters;
import ch.admin.smclient.service.MessageHandler;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public final class MessageParser {

    /**
     * The logger for this class.
     */
    private static final Logger log = LoggerFactory.getLogger(MessageParser.class);

    @Autowired
    private MessageHandler messageHandler;

    /**
     * Parse the originalMessage
     *
     * @param message the message to parse
     * @param originProcess name of the process for the reparse
     * @return the parsed message
     */
    public Message parseMessage(final Message message, final String originProcess) {
        // Defaults to the input, so both the no-reparse path and a caught IOException return the
        // original object.
        Message processedMessage = message;
        // The identity fields are read from the original first so they can be copied onto the
        // newly parsed object.
        final Mandant mandant = message.getMandant();
        final String messageId = message.getMessageId();
        final Long id = message.getId();
        final String action = message.getAction();
        
        if (needReparse(originProcess)) {
            try {
                // Only the first value of the returned map is used; an empty map would throw
                // NoSuchElementException, which this catch does not handle.
                processedMessage = messageHandler.parseMessageToSend(message.getMessageLocation(), originProcess).values().iterator().next();
                processedMessage.setMandant(mandant);
                processedMessage.setMessageId(messageId);
                processedMessage.setId(id);
                // A null or empty action leaves whatever action the parser produced.
                if(StringUtils.isNotEmpty(action)) {
                    processedMessage.setAction(action);
                }
            } catch (final IOException e) {
                log.debug("Unable to parse the message in triage. Envelope will be used (cause: {})", e.getMessage());
            }
        }
        return processedMessage;
    }

    private boolean needReparse(final String originProcess) {
        final List<String> processToReparse = Arrays.asList(
            DomainParameters.ECH0058V4.getReceiveProcessName(), 
            DomainParameters.ELM.getReceiveProcessName());
        return processToReparse.contains(originProcess);
    }

    private MessageParser() {
        // NOP private constructor
    }
}
