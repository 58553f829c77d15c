/*
 * Turns ELM zips into Message objects. Sending creates a fresh message id and takes the subtype
 * from the ELM mark in the file name. It parses the first XML entry and picks the recipient among
 * the ELM participants of the file repository. Receiving reads the eCH-0090 envelope lying next to
 * the zip, then points the message at the zip. An ELM message is never a protocol receipt.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.validate.participant.Participant;
import ch.admin.smclient.service.repository.FileRepository;
import ch.admin.smclient.util.IdGenerator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FilenameUtils;
import org.dom4j.Document;
import org.springframework.stereotype.Component;

/**
 * Reads ELM zips. Their salary report entries are named {@code <convention>_<municipality>_<rest>},
 * e.g. QST_261_2026-01.xml; the received ones come with an eCH-0090 envelope next to the zip.
 */
@Component
public class ElmMessageProducer implements MessageProducer {

    private static final String ELM_MESSAGE_TYPE = "elm";
    /**
     * From the start: a run without underscores, an underscore, digits, then an underscore.
     * "QST_261_2026-01.xml" gives "261", while "QST_ab_x.xml" and "QST_261.xml" do not match.
     */
    private static final Pattern MUNICIPALITY = Pattern.compile("^[^_]+_(\\d+)_");

    private final FileRepository fileRepository;

    public ElmMessageProducer(FileRepository fileRepository) {
        this.fileRepository = fileRepository;
    }

    /**
     * The municipality number in the entry's name, or "" when it has none.
     */
    public static String getMunicipalityId(String entryName) {
        // getName drops any directories first, so "dir/QST_261_x.xml" still matches from its
        // start.
        Matcher matcher = MUNICIPALITY.matcher(FilenameUtils.getName(entryName));
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * One message with a new id, parsed from the first XML entry, to the first participant of the
     * ELM definition that is not a mandant of this client (or else the first participant).
     */
    @Override
    public Map<String, Message> parseMessageToSend(File file) throws IOException {
        Message message = new Message(file);
        message.setMessageType(ELM_MESSAGE_TYPE);
        // A file name without a known mark throws IllegalArgumentException before the zip is
        // opened.
        message.setSubMessageType(ElmDomains.fromFilename(file.getName()).getSmcSubtype());
        message.setMessageId(IdGenerator.generateId());
        message.setParsedDocument(parseFirstXmlEntry(file));
        // The sedex ids of all mandants configured in the file repository's configuration.
        List<String> mandants = fileRepository.getConfiguration().getList(String.class, "mandant[@sedexId]");
        List<String> participants = fileRepository.getParticipants(null, ELM_MESSAGE_TYPE, message.getSubMessageType())
                .stream().map(Participant::getSedexId).toList();
        // Participants [A, B] with A a mandant give B; if every participant is a mandant, A is
        // used; no participants give null, and the map below then holds a null key.
        message.setRecipientId(participants.stream().filter(id -> !mandants.contains(id)).findFirst()
                .orElse(participants.isEmpty() ? null : participants.get(0)));
        Map<String, Message> messages = new LinkedHashMap<>();
        messages.put(message.getRecipientId(), message);
        return messages;
    }

    @Override
    public Message parseReceivedMessage(File file) throws IOException {
        // readEch0090 sets no location and no subtype, so both are filled in afterwards from the
        // zip, not from the envelope.
        Message message = MessageHandler.readEch0090(MessageHandler.createEnvelopeFileLocation(file));
        message.setSubMessageType(ElmDomains.fromFilename(file.getName()).getSmcSubtype());
        message.setMessageLocation(file);
        return message;
    }

    @Override
    public boolean isProtocolReceipt(Message message) {
        return false;
    }

    private static Document parseFirstXmlEntry(File zip) throws IOException {
        try (ZipFile zipFile = ZipFile.builder().setFile(zip).get()) {
            // Entries are taken in zip order; the first one with an xml extension, ignoring case,
            // other than the ELM envelope is used, and none throws IOException.
            ZipArchiveEntry entry = Collections.list(zipFile.getEntries()).stream()
                    .filter(e -> "xml".equalsIgnoreCase(FilenameUtils.getExtension(e.getName())))
                    .filter(e -> !e.getName().equals(StatusCode.MessageType.ELM_ENVELOPE.getFileName()))
                    .findFirst().orElseThrow(() -> new IOException("no xml entry in " + zip));
            // The entry stream is closed before the zip that owns it.
            try (InputStream in = zipFile.getInputStream(entry)) {
                return MessageParser.parse(in);
            }
        }
    }
}
