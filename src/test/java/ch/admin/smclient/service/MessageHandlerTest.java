/*
 * Exercises the eCH-0058 reading and writing helpers against files in a temporary directory. The
 * producer turns data zips into messages, both for reading received ones and for preparing ones to
 * send. The handler writes and reads envelopes, reads eCH-0090 receipts and writes error xmls. The
 * error-xml test depends on the zip built at its start, because the handler writes back into that
 * same zip. Inputs come from TestMessages, so header values such as "m1", "1001", "T1-A" and
 * "T1-B" are the ones that builder puts into the message.
 */
package ch.admin.smclient.service;

import static ch.admin.smclient.service.TestMessages.message;
import static ch.admin.smclient.service.TestMessages.zip;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ch.admin.smclient.model.Message;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.zip.ZipFile;
import org.dom4j.Document;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Header parsing, the eCH-0058 producer, envelopes, receipts and error xmls.
 */
class MessageHandlerTest {

    @TempDir
    Path tmp;

    /**
     * The handler gets null as its only dependency, so these tests reach only the paths that don't
     * use it.
     */
    private final MessageHandler handler = new MessageHandler(null);
    private final Ech0058MessageProducer producer = new Ech0058MessageProducer();

    @Test
    void groupedZipIsReadFromItsFirstMessageAndABrokenOneFails() throws Exception {
        // a grouped zip is read from its first message_n.xml when it has no header.xml
        File grouped = zip(tmp.resolve("data_2.zip").toFile(),
                "message_1.xml", message("g1", "T1-A", "T1-B"), "message_2.xml", message("g2", "T1-A", "T1-B"));
        // With no header.xml, the id comes from message_1.xml ("g1"), not from message_2.xml
        // ("g2").
        assertThat(producer.parseReceivedMessage(grouped).getMessageId()).isEqualTo("g1");

        File broken = zip(tmp.resolve("data_3.zip").toFile(), "message.xml", "<message><header>");
        // The entry holds unterminated xml, and the parse failure surfaces as an IOException
        // rather than a parser exception.
        assertThatThrownBy(() -> producer.parseReceivedMessage(broken)).isInstanceOf(IOException.class);
    }

    @Test
    void writesAndReadsEnvelopesAndReceipts() throws Exception {
        File data = tmp.resolve("data_42.zip").toFile();
        // The envelope name is derived from the data file name: "data_42.zip" keeps its number 42
        // and becomes "envl_42.xml" in the same directory, returned as an absolute file.
        File envelope = MessageHandler.createEnvelopeFileLocation(data);
        assertThat(envelope).isEqualTo(tmp.resolve("envl_42.xml").toFile().getAbsoluteFile());

        Document document = MessageParser.parseMessage(write("message.xml", message("m1", "T1-A", "T1-B", "T1-C")));
        Message typed = new Message();
        typed.setMessageType("3001");
        // The map overrides the header values. Id, type, sender and the first recipient are taken
        // from it, so the parsed envelope shows "new-id", "3001", "T1-S" and "T1-R" instead of the
        // message's own header.
        handler.createEnvelopeFile(envelope, document, Map.of("messageId", "new-id", "messageDate", new Date(),
                "message", typed, "senderId", "T1-S", "recipientIds", List.of("T1-R")));
        Message parsed = handler.parseEnvelope(envelope);
        assertThat(List.of(parsed.getMessageId(), parsed.getMessageType(), parsed.getSenderId(), parsed.getRecipientId()))
                .containsExactly("new-id", "3001", "T1-S", "T1-R");

        // Without the map, the envelope is filled from the message header. Only the first of the
        // three recipients, "T1-B", is read back as the recipient id, and the type is the header's
        // 1001.
        handler.createEnvelopeFile(envelope, document);
        parsed = handler.parseEnvelope(envelope);
        assertThat(List.of(parsed.getMessageId(), parsed.getMessageType(), parsed.getSenderId(), parsed.getRecipientId()))
                .containsExactly("m1", "1001", "T1-A", "T1-B");
        // The header's testDeliveryFlag "true" shows up as the envelope's testData element.
        assertThat(MessageParser.findNode(MessageParser.parseMessage(envelope), "/ns:envelope/ns:testData").getText()).isEqualTo("true");

        File receiptFile = write("receipt_42.xml", "<receipt xmlns='http://www.ech.ch/xmlns/eCH-0090/1'>"
                + "<eventDate>2025-01-01T08:00:00</eventDate><statusCode>100</statusCode><statusInfo>ok</statusInfo>"
                + "<messageId>m1</messageId><messageType>1001</messageType><messageClass>0</messageClass>"
                + "<senderId>T1-A</senderId><recipientId>T1-B</recipientId></receipt>");
        // The receipt's messageId "m1" is expected both as the message id and as the reference
        // message id, and the location is the receipt file's absolute path.
        Message receipt = handler.parseReceipt(receiptFile);
        assertThat(List.of(receipt.getMessageId(), receipt.getReferenceMessageId(), receipt.getSenderId(), receipt.getRecipientId()))
                .containsExactly("m1", "m1", "T1-A", "T1-B");
        assertThat(receipt.getMessageLocation()).isEqualTo(receiptFile.getAbsoluteFile());
    }

    @Test
    void errorXmlsGoIntoTheZipOrTheCollectedList() throws Exception {
        File data = zip(tmp.resolve("data_1.zip").toFile(), "message.xml", message("m1", "T1-A", "T1-B"));
        Message message = producer.parseMessageToSend(data).get("T1-B");

        // Both calls write an entry named error.xml into the data zip. The second one replaces the
        // first rather than adding a duplicate, so only "second" with its validation error text
        // remains.
        handler.createErrorXml(message, StatusCode.GENERAL_ERROR, "first");
        handler.createErrorXml(message, ValidationResult.error(StatusCode.INVALID_MESSAGE, List.of("bad birthDate")), "second");
        try (ZipFile zip = ZipFile.builder().setFile(data).get()) {
            assertThat(zip.getEntries("error.xml")).hasSize(1);
            String error = new String(zip.getInputStream(zip.getEntry("error.xml")).readAllBytes(), StandardCharsets.UTF_8);
            assertThat(error).contains("INVALID_MESSAGE", "second", "m1", "<error>bad birthDate</error>").doesNotContain("first");
        }
        // The plain error xml lives only inside the zip; nothing is left beside it in the
        // directory.
        assertThat(tmp.resolve("error.xml")).doesNotExist();

        Message internal = new Message();
        internal.setMessageId("inner");
        List<File> collected = new ArrayList<>();
        // With an internal message, a "_2" suffix and a list, the file is written next to the zip
        // as error_2.xml. It is added to the list, carries the internal id "inner" and stays out
        // of the zip.
        handler.createErrorXml(message, ValidationResult.error(StatusCode.MISSING_MESSAGE), "x", internal, "_2", collected);
        assertThat(collected).containsExactly(tmp.resolve("error_2.xml").toFile().getAbsoluteFile());
        assertThat(Files.readString(collected.get(0).toPath())).contains("inner", "MISSING_MESSAGE");
        try (ZipFile zip = ZipFile.builder().setFile(data).get()) {
            assertThat(zip.getEntry("error_2.xml")).isNull();
        }
    }

    private File write(String name, String content) throws IOException {
        // Writes the content into the temporary directory and returns it as a File for the parser
        // and handler calls.
        return Files.writeString(tmp.resolve(name), content).toFile();
    }
}
