/*
 * Wraps the header element of a parsed eCH-0058 document and reads child texts by name. The zip
 * constructors read message.xml or a given entry and fail with IOException when that entry is
 * null. The package-private constructor takes an already parsed document, so the caller decides
 * which file it came from.
 */
package ch.admin.smclient.service;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Reads the header of an eCH-0058 v4 message: of message.xml or of a given entry of the zip. A
 * header.xml, whose root is the header itself, is read too; a document without header gives nulls.
 */
public class MessageContentHandler {

    private final Element header;

    public MessageContentHandler(ZipFile zip) throws IOException {
        // getEntry gives null when message.xml is absent, and read turns that into an IOException.
        this(zip, zip.getEntry(StatusCode.MessageType.MESSAGE_XML_NAME.getFileName()));
    }

    public MessageContentHandler(ZipFile zip, ZipArchiveEntry entry) throws IOException {
        this(read(zip, entry));
    }

    MessageContentHandler(Document document) {
        Element root = document.getRootElement();
        // A root named header is used as is; otherwise its header child, which is null when
        // missing, makes every getter return null or an empty list.
        header = "header".equals(root.getName()) ? root : root.element("header");
    }

    private static Document read(ZipFile zip, ZipArchiveEntry entry) throws IOException {
        if (entry == null) {
            throw new IOException("no " + StatusCode.MessageType.MESSAGE_XML_NAME.getFileName() + " in zip");
        }
        try (InputStream in = zip.getInputStream(entry)) {
            return MessageParser.parse(in);
        }
    }

    public String getSubject() {
        return get("subject");
    }

    public String getAction() {
        return get("action");
    }

    public String getSubMessageType() {
        return get("subMessageType");
    }

    public String getMessageId() {
        return get("messageId");
    }

    /**
     * The first recipient of the header.
     */
    public String getRecipientId() {
        return get("recipientId");
    }

    public String getMessageType() {
        return get("messageType");
    }

    public String getSenderId() {
        return get("senderId");
    }

    public List<String> getAttachments() {
        return getAll("attachment");
    }

    String get(String name) {
        // elementTextTrim gives null for a missing element and trimmed text otherwise.
        return header == null ? null : header.elementTextTrim(name);
    }

    List<String> getAll(String name) {
        // Every child with that name in document order, each trimmed; a document without a header
        // gives an empty list.
        return header == null ? List.of() : header.elements(name).stream().map(Node::getText).map(String::trim).toList();
    }
}
