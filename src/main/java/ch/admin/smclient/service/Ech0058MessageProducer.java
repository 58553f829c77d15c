/*
 * Turns eCH-0058 v4 zips into Message objects for the send and receive processes. Both paths parse
 * one header document, header.xml when the zip has one and message.xml otherwise, and copy its
 * header fields into a Message located at the zip. Sending makes one Message per recipientId, all
 * sharing the same parsed document; receiving keeps only the first recipient.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Message;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.springframework.stereotype.Component;

/**
 * Reads eCH-0058 v4 message zips: the header of message.xml, or of a grouped zip's header.xml or
 * first message_n.xml.
 */
@Component
public class Ech0058MessageProducer implements MessageProducer {

    /**
     * One message per recipient of the header, in the header's order.
     */
    @Override
    public Map<String, Message> parseMessageToSend(File file) throws IOException {
        Document document = parseHeaderDocument(file);
        MessageContentHandler header = new MessageContentHandler(document);
        Map<String, Message> messages = new LinkedHashMap<>();
        // Recipients are map keys, so a recipient listed twice yields one entry whose later
        // message replaces the earlier one at the first position; a header without recipients
        // gives an empty map.
        for (String recipientId : header.getAll("recipientId")) {
            messages.put(recipientId, createMessage(file, document, header, recipientId));
        }
        return messages;
    }

    @Override
    public Message parseReceivedMessage(File file) throws IOException {
        Document document = parseHeaderDocument(file);
        MessageContentHandler header = new MessageContentHandler(document);
        return createMessage(file, document, header, header.getRecipientId());
    }

    @Override
    public boolean isProtocolReceipt(Message message) {
        // A protocol receipt needs action 8 or 9 and a reference message id that is not blank.
        return message.isEventReport() && StringUtils.isNotBlank(message.getReferenceMessageId());
    }

    private static Document parseHeaderDocument(File zip) throws IOException {
        boolean hasHeader;
        // The zip is opened only to test for header.xml and is closed again before parsing.
        try (ZipFile zipFile = ZipFile.builder().setFile(zip).get()) {
            hasHeader = zipFile.getEntry(StatusCode.MessageType.HEADER_XML_NAME.getFileName()) != null;
        }
        return MessageParser.parseMessageFromZipFile(zip,
                hasHeader ? StatusCode.MessageType.HEADER_XML_NAME : StatusCode.MessageType.MESSAGE_XML_NAME, !hasHeader);
    }

    private static Message createMessage(File zip, Document document, MessageContentHandler header, String recipientId) {
        Message message = new Message(zip);
        message.setMessageId(header.getMessageId());
        message.setSenderId(header.getSenderId());
        message.setRecipientId(recipientId);
        message.setReferenceMessageId(header.get("referenceMessageId"));
        message.setMessageType(header.getMessageType());
        message.setSubMessageType(header.getSubMessageType());
        message.setSubject(header.getSubject());
        message.setAction(header.getAction());
        // Boolean.valueOf gives false for a missing flag and for any text other than "true",
        // ignoring case.
        message.setTestDeliveryFlag(Boolean.valueOf(header.get("testDeliveryFlag")));
        message.setParsedDocument(document);
        return message;
    }
}
