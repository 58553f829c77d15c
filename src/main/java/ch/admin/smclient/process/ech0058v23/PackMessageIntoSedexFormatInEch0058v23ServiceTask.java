/*
 * Packs the current execution's message into sedex format. The message handler builds the sedex
 * files from the message's current location. The message is then repointed at the returned files,
 * so later steps work with the packed data.
 */
package ch.admin.smclient.process.ech0058v23;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Pair;
import ch.admin.smclient.process.basic.SmclientDelegate;
import ch.admin.smclient.process.basic.SmclientExecution;
import ch.admin.smclient.service.MessageHandler;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("packMessageIntoSedexFormatInEch0058v23ServiceTask")
public class PackMessageIntoSedexFormatInEch0058v23ServiceTask extends SmclientDelegate {
    private static final Logger log = LoggerFactory.getLogger(PackMessageIntoSedexFormatInEch0058v23ServiceTask.class);

    @Autowired
    private MessageHandler messageHandler;

    @Override
    public void doExecute(SmclientExecution execution) {

        Message message = execution.getMessage();

        log.debug("packing message {} into sedex format", message.getMessageLocation());
        Pair<File, File> result = messageHandler.createSedexMessage(message.getMessageLocation());

        // The pair is read as envelope first and data second: the second file becomes the message
        // location and the first becomes the envelope.
        message.setMessageLocation(result.getSecond());
        message.setEnvelope(result.getFirst());
    }
}
