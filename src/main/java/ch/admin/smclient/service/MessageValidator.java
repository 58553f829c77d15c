/*
 * Checks messages and receipts in their zip files before they are sent or after they are received.
 * Schema checks share one lazily built Schema compiled from every XSD listed in the repository
 * configuration, so a document's namespace selects the grammar it is checked against. Rights
 * checks ask the file repository for the participants of a message definition, and the schema
 * check is skipped when that definition names no xsd. The validating methods report read and parse
 * failures as ValidationResult or StatusCode values rather than throwing them.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.validate.participant.Participant;
import ch.admin.smclient.service.repository.FileRepository;
import ch.admin.smclient.util.ZipTool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.configuration2.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Checks messages and receipts: XML schema validation against all schemas of the repository,
 * sender and recipient rights, attachment references, grouped message recipients and receipt codes.
 */
@Component
public class MessageValidator {

    private static final Logger log = LoggerFactory.getLogger(MessageValidator.class);

    /**
     * Outcome classes of a receipt's status code as isPositiveReceipt sorts it; UNKNOWN also
     * covers receipts that cannot be read or have no integer code.
     */
    public enum ReceiptType {
        SUCCESS, INFORMATION, ERROR, FATAL, UNKNOWN
    }

    private final FileRepository fileRepository;
    private final MessageProcessConfiguration messageProcessConfiguration;
    /**
     * Compiled schema, built on first use by schema() and then reused for every validation;
     * volatile so a schema built on one thread is seen by the others.
     */
    private volatile Schema schema;

    public MessageValidator(FileRepository fileRepository, MessageProcessConfiguration messageProcessConfiguration) {
        this.fileRepository = fileRepository;
        this.messageProcessConfiguration = messageProcessConfiguration;
    }

    /**
     * message.xml of the zip must parse and, when its definition has a schema, be valid; a message
     * to send must come from the mandant, and the mandant must be a participant of its definition.
     */
    public ValidationResult validateMessage(String sedexId, boolean forSending, Message message, DomainParameters domain) {
        // The zip stays open for the header parse and, when needed, for streaming message.xml to
        // the validator.
        try (ZipFile zip = ZipFile.builder().setFile(message.getMessageLocation()).get()) {
            MessageContentHandler header = new MessageContentHandler(zip);
            // The rights check runs before the schema check, so a message to send that fails both
            // is reported as NOT_AUTHORIZED_TO_SEND. The header's sender must equal the mandant,
            // and the mandant itself must be a participant of the type and subtype definition.
            if (forSending && !(sedexId.equals(header.getSenderId())
                    && participantIds(sedexId, header.getMessageType(), header.getSubMessageType()).contains(sedexId))) {
                return ValidationResult.error(StatusCode.NOT_AUTHORIZED_TO_SEND);
            }
            // Without an xsd in the definition the content is not schema-checked at all and the
            // message passes.
            if (!hasXsd(header.getMessageType(), header.getSubMessageType())) {
                return ValidationResult.noError();
            }
            String entryName = StatusCode.MessageType.MESSAGE_XML_NAME.getFileName();
            try (InputStream in = zip.getInputStream(zip.getEntry(entryName))) {
                return checkValidFile(sedexId, new InputSource(in), entryName);
            }
        } catch (IOException e) {
            // String.valueOf turns a null exception message into the text "null", so the error
            // list never holds a null entry.
            return ValidationResult.error(StatusCode.INVALID_MESSAGE, List.of(String.valueOf(e.getMessage())));
        }
    }

    /**
     * Uses message.xml as the entry name, which only appears in the log line.
     */
    public StatusCode checkAttachmentReferences(String sedexId, MessageContentHandler handler, File zip) {
        return checkAttachmentReferences(sedexId, handler, zip, StatusCode.MessageType.MESSAGE_XML_NAME.getFileName());
    }

    /**
     * Every attachment the handler's header names must be an entry of the zip.
     */
    public StatusCode checkAttachmentReferences(String sedexId, MessageContentHandler handler, File zip, String entryName) {
        try (ZipFile zipFile = ZipFile.builder().setFile(zip).get()) {
            // Stops at the first attachment with no matching entry; an empty attachment list
            // yields NO_ERROR.
            for (String attachment : handler.getAttachments()) {
                if (zipFile.getEntry(attachment) == null) {
                    log.info("attachment {} of {} is missing in {}", attachment, entryName, zip);
                    return StatusCode.MISSING_MESSAGE;
                }
            }
            return StatusCode.NO_ERROR;
        } catch (IOException e) {
            // A zip that cannot be opened is reported the same way as a missing attachment.
            log.info("unable to read {}", zip, e);
            return StatusCode.MISSING_MESSAGE;
        }
    }

    /**
     * Maps the eCH-0090 status code: 100 success, 6xx information, 2xx/3xx error, 4xx/5xx fatal.
     */
    public ReceiptType isPositiveReceipt(File receipt) {
        try {
            // A statusCode text that is not an integer makes parseInt throw NumberFormatException,
            // which lands in the UNKNOWN branch below.
            int code = Integer.parseInt(MessageParser.parseMessage(receipt).getRootElement().elementTextTrim("statusCode"));
            // Exactly 100 is success; otherwise the hundreds digit decides, e.g. 601 / 100 = 6
            // gives INFORMATION and 404 gives FATAL, while any other 1xx such as 101 falls to
            // UNKNOWN.
            return code == 100 ? ReceiptType.SUCCESS : switch (code / 100) {
                case 6 -> ReceiptType.INFORMATION;
                case 2, 3 -> ReceiptType.ERROR;
                case 4, 5 -> ReceiptType.FATAL;
                default -> ReceiptType.UNKNOWN;
            };
        } catch (IOException | NumberFormatException e) {
            log.info("unreadable receipt {}: {}", receipt, e.getMessage());
            return ReceiptType.UNKNOWN;
        }
    }

    /**
     * Every message_n.xml of the zip must name the message's recipient among its recipients.
     */
    public ValidationResult validateGroupedMessageRecipients(String sedexId, Message message) {
        // Grouped parts are recognised only by this name prefix, so a zip with no such entry
        // passes.
        String prefix = StatusCode.MessageType.MESSAGE_XML_NAME.getFileNameNoSuffix() + "_";
        try (ZipFile zip = ZipFile.builder().setFile(message.getMessageLocation()).get()) {
            for (ZipArchiveEntry entry : Collections.list(zip.getEntries())) {
                // Each matching entry is parsed on its own, and the first whose recipientId values
                // lack the message's recipient fails the whole check.
                if (entry.getName().startsWith(prefix)
                        && !new MessageContentHandler(zip, entry).getAll("recipientId").contains(message.getRecipientId())) {
                    log.info("{} of {} is not for {}", entry.getName(), message.getMessageId(), message.getRecipientId());
                    return ValidationResult.error(StatusCode.INVALID_MESSAGE);
                }
            }
            return ValidationResult.noError();
        } catch (IOException e) {
            return ValidationResult.error(StatusCode.INVALID_MESSAGE, List.of(String.valueOf(e.getMessage())));
        }
    }

    /**
     * True when the mandant's domain does not switch validation off and the definition has a schema.
     */
    public boolean shouldMessageBeValidated(String sedexId, File zip, String type, String subtype, Domain domain) {
        // A mandant with no node for this domain is validated by default, and a domain node
        // without a validate attribute counts as true; the definition must also have an xsd.
        Configuration configuration = messageProcessConfiguration.getConfiguration(sedexId, domain);
        return (configuration == null || configuration.getBoolean("[@validate]", true)) && hasXsd(type, subtype);
    }

    /**
     * Validates against one schema of all repository schemas, so the document's namespace picks
     * its schema; an unknown namespace is an error.
     */
    public ValidationResult checkValidFile(String sedexId, InputSource source, String entryName) {
        // Collects every recoverable error instead of stopping at the first, so the result lists
        // all problems of the document.
        List<String> errors = new ArrayList<>();
        try {
            Validator validator = schema().newValidator();
            // No protocol is allowed for external DTDs or schemas, so a document that refers to
            // one cannot make the validator fetch it; the attempt fails and its message is
            // collected.
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            // Overriding only error keeps validation running after each recoverable error;
            // warnings stay ignored, and DefaultHandler throws on a fatal error, which the catch
            // below collects.
            validator.setErrorHandler(new DefaultHandler() {
                @Override
                public void error(SAXParseException e) {
                    errors.add(e.getMessage());
                }
            });
            validator.validate(new SAXSource(source));
        } catch (SAXException | IOException e) {
            // Also catches failures to compile the schema in schema(), so a broken XSD list shows
            // up as an invalid message.
            errors.add(e.getMessage());
        }
        if (errors.isEmpty()) {
            return ValidationResult.noError();
        }
        log.info("{} is invalid: {}", entryName, errors);
        return ValidationResult.error(StatusCode.INVALID_MESSAGE, errors);
    }

    /**
     * The definition exists and both the mandant and the recipient are its participants.
     */
    public boolean canSend(Message message) {
        // Participants are looked up with the mandant's sedex id; sending is allowed only when
        // both the mandant and the recipient appear in that list.
        List<String> participants = participantIds(message.getMandant().getSedexId(), message.getMessageType(), message.getSubMessageType());
        return participants.contains(message.getMandant().getSedexId()) && participants.contains(message.getRecipientId());
    }

    /**
     * Stores the receipt file as an additional entry of the message zip through ZipTool.
     */
    public void addProtocolRecieptToMessage(File message, File receipt) throws IOException {
        ZipTool.addFilesToZip(message, true, new File[] {receipt});
    }

    private List<String> participantIds(String sedexId, String type, String subtype) {
        return fileRepository.getParticipants(sedexId, type, subtype).stream().map(Participant::getSedexId).toList();
    }

    private boolean hasXsd(String type, String subtype) {
        // Optional.map yields empty when the definition exists but getString returns null, so a
        // definition without an xsd element counts as having none.
        return fileRepository.getDefinition(type, subtype).map(d -> d.getString("xsd")).isPresent();
    }

    private Schema schema() throws SAXException {
        // Once built, the schema is never rebuilt, so changes to the XSD list only take effect in
        // a new MessageValidator.
        if (schema == null) {
            // Each listed path is resolved against the repository home; distinct drops duplicates
            // so one file is not handed to the factory twice.
            Source[] sources = fileRepository.getConfiguration().getList(String.class, "repository.message.xsd", List.of()).stream()
                    .distinct()
                    .map(xsd -> new StreamSource(new File(fileRepository.getHome(), xsd)))
                    .toArray(Source[]::new);
            schema = SchemaFactory.newDefaultInstance().newSchema(sources);
        }
        return schema;
    }
}
