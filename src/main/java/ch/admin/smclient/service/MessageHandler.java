package ch.admin.smclient.service;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Pair;
import ch.admin.smclient.util.ZipTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Writes and reads the files around a message: eCH-0090 envelopes and receipts, the error xml
 * files the client adds to a message zip and the eCH-0058 v2/v3 packing; reads messages through the
 * process's {@link MessageProducer}.
 */
@Component
public class MessageHandler {

    private static final Logger log = LoggerFactory.getLogger(MessageHandler.class);

    private static final String ECH0090_NAMESPACE = "http://www.ech.ch/xmlns/eCH-0090/1";

    private final MessageProducerFactory messageProducerFactory;

    public MessageHandler(MessageProducerFactory messageProducerFactory) {
        this.messageProducerFactory = messageProducerFactory;
    }

    /**
     * data_X.zip gives envl_X.xml in the same folder.
     */
    public static File createEnvelopeFileLocation(File dataFile) {
        String id = StringUtils.removeStart(FilenameUtils.getBaseName(dataFile.getName()), ZipTool.DATA_FILE_PREFIX);
        return new File(dataFile.getAbsoluteFile().getParentFile(), "envl_" + id + ".xml");
    }

    /**
     * Writes an eCH-0090 envelope. The params messageId, messageDate (a Date), senderId and
     * recipientIds (a list) and the messageType of the param message win over the header's values.
     */
    public void createEnvelopeFile(File envelope, Document message, Map<String, Object> params) throws IOException {
        MessageContentHandler header = new MessageContentHandler(message);
        Message paramMessage = (Message) params.get("message");
        Date date = (Date) params.get("messageDate");
        String dateText = date == null ? header.get("messageDate")
                : DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(date.toInstant().atZone(ZoneId.systemDefault()));

        Element root = DocumentHelper.createElement(QName.get("envelope", ECH0090_NAMESPACE));
        root.addAttribute("version", "1.0");
        add(root, "messageId", params.getOrDefault("messageId", header.getMessageId()));
        add(root, "messageType", paramMessage != null && paramMessage.getMessageType() != null
                ? paramMessage.getMessageType() : header.getMessageType());
        add(root, "messageClass", "0");
        add(root, "senderId", params.getOrDefault("senderId", header.getSenderId()));
        for (Object recipientId : (List<?>) params.getOrDefault("recipientIds", header.getAll("recipientId"))) {
            add(root, "recipientId", recipientId);
        }
        add(root, "eventDate", dateText);
        add(root, "messageDate", dateText);
        if (header.get("testDeliveryFlag") != null) {
            add(root, "testData", header.get("testDeliveryFlag"));
        }
        write(DocumentHelper.createDocument(root), envelope);
    }

    public void createEnvelopeFile(File envelope, Document message) throws IOException {
        createEnvelopeFile(envelope, message, Map.of());
    }

    public void createErrorXml(Message message, StatusCode code, String errorText) {
        try {
            createErrorXml(message, ValidationResult.error(code), errorText);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void createErrorXml(Message message, ValidationResult result, String errorText) throws IOException {
        createErrorXml(message, result, errorText, "");
    }

    /**
     * Adds error{suffix}.xml to the message zip, replacing an earlier one of that name.
     */
    public void createErrorXml(Message message, ValidationResult result, String errorText, String suffix) throws IOException {
        addToZip(message.getMessageLocation(), errorFile(message, suffix), errorDocument(message, result, errorText));
    }

    /**
     * Writes error{suffix}.xml about the internal message into the message's folder and only adds
     * it to collected: the caller adds the collected files to the zip and deletes them.
     */
    public void createErrorXml(Message message, ValidationResult result, String errorText, Message internalMessage,
            String suffix, List<File> collected) throws IOException {
        File file = errorFile(message, suffix);
        write(errorDocument(internalMessage, result, errorText), file);
        collected.add(file);
    }

    public Map<String, Message> parseMessageToSend(File file, String processName) throws IOException {
        return messageProducerFactory.getInstance(processName).parseMessageToSend(file);
    }

    public Message parseReceivedMessage(File file, String processName) throws IOException {
        return messageProducerFactory.getInstance(processName).parseReceivedMessage(file);
    }

    public Message parseEnvelope(File envelope) throws IOException {
        return readEch0090(envelope);
    }

    /**
     * The message a receipt is about; its reference id is the receipt's message id.
     */
    public Message parseReceipt(File receipt) throws IOException {
        Message message = readEch0090(receipt);
        message.setReferenceMessageId(message.getMessageId());
        message.setMessageLocation(receipt);
        return message;
    }

    /**
     * The eCH-0058 v2/v3 packing: a new data zip next to the given one with its files and a
     * header.xml holding the message header, and the envelope of the new zip.
     */
    public Pair<File, File> createSedexMessage(File message) {
        try {
            Document document = MessageParser.parseMessageFromZipFile(message, StatusCode.MessageType.MESSAGE_XML_NAME, true);
            File packed = new File(message.getAbsoluteFile().getParentFile(),
                    ZipTool.DATA_FILE_PREFIX + StringUtils.removeStart(FilenameUtils.getBaseName(message.getName()), ZipTool.DATA_FILE_PREFIX) + "_v3.zip");
            FileUtils.copyFile(message, packed);
            Element header = document.getRootElement().element("header").createCopy();
            addToZip(packed, new File(packed.getParentFile(), StatusCode.MessageType.HEADER_XML_NAME.getFileName()),
                    DocumentHelper.createDocument(header));
            File envelope = createEnvelopeFileLocation(packed);
            createEnvelopeFile(envelope, document);
            log.debug("packed {} into {} with envelope {}", message, packed, envelope);
            return new Pair<>(envelope, packed);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Message id, type, sender and first recipient of an eCH-0090 envelope or receipt.
     */
    static Message readEch0090(File file) throws IOException {
        Element root = MessageParser.parseMessage(file).getRootElement();
        Message message = new Message();
        message.setMessageId(root.elementTextTrim("messageId"));
        message.setMessageType(root.elementTextTrim("messageType"));
        message.setSenderId(root.elementTextTrim("senderId"));
        message.setRecipientId(root.elementTextTrim("recipientId"));
        return message;
    }

    private static File errorFile(Message message, String suffix) {
        return new File(message.getFolder(), StatusCode.MessageType.ERROR_XML_NAME.getFileNameNoSuffix() + suffix + ".xml");
    }

    private static Document errorDocument(Message message, ValidationResult result, String errorText) {
        Element root = DocumentHelper.createElement("error");
        add(root, "statusCode", result.getStatusCode().name());
        add(root, "statusMessage", result.getStatusCode().getMessage());
        add(root, "errorText", errorText);
        add(root, "messageId", message.getMessageId());
        add(root, "senderId", message.getSenderId());
        add(root, "recipientId", message.getRecipientId());
        result.getErrors().forEach(error -> add(root, "error", error));
        return DocumentHelper.createDocument(root);
    }

    /**
     * Adds a child in the parent's namespace.
     */
    private static void add(Element parent, String name, Object value) {
        parent.addElement(name, parent.getNamespaceURI()).setText(Objects.toString(value, ""));
    }

    /**
     * Writes the document to the file, adds the file to the zip (replacing one of that name) and
     * deletes it.
     */
    private static void addToZip(File zip, File file, Document document) throws IOException {
        write(document, file);
        ZipTool.addFilesToZip(zip, true, new File[] {file});
        Files.delete(file.toPath());
    }

    private static void write(Document document, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
            writer.write(document);
            writer.flush();
        }
    }
}
