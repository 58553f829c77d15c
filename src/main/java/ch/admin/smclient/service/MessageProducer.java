/*
 * Reads a domain's files: a file to send yields a map of messages keyed by string, and a received
 * file yields one message.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Message;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Reads the messages of one domain's files.
 */
public interface MessageProducer {
    Map<String, Message> parseMessageToSend(File file) throws IOException;

    Message parseReceivedMessage(File file) throws IOException;

    boolean isProtocolReceipt(Message message);
}
