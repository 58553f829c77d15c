/*
 * Decides whether an incoming ELM message of the QST subtype is split into per-municipality
 * messages, and builds those messages. shouldForwardMessage takes the first message in the process
 * state, fills its subtype from the file name if needed, and scans its zip for XML entries other
 * than the ELM envelope. For each entry whose municipality id matches a participant of the
 * redirected message definition, it writes a new zip holding only that municipality's entries. It
 * then adds the new message to the process state under the participant's sedex id, appends that id
 * to the municipality recipients variable and updates the process state.
 */
package ch.admin.smclient.process.elm;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.validate.message.MessageDefinition;
import ch.admin.smclient.model.validate.participant.Participant;
import ch.admin.smclient.process.basic.AbstractBpmnAction;
import ch.admin.smclient.process.basic.ProcessState;
import ch.admin.smclient.process.basic.SmclientExecution;
import ch.admin.smclient.service.ElmDomains;
import ch.admin.smclient.service.ElmMessageProducer;
import ch.admin.smclient.service.StatusCode;
import ch.admin.smclient.service.repository.FileRepository;
import ch.admin.smclient.util.IdGenerator;
import ch.admin.smclient.util.ZipTool;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.operaton.bpm.engine.delegate.DelegateExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Das {@link ForwardMessageToCommuneGateway} erstellt neue ELM Nachrichten je Mitgliedgemeinde.
 */
@Component("forwardMessageToCommuneGateway")
public class ForwardMessageToCommuneGateway extends AbstractBpmnAction {
    private static final Logger log = LoggerFactory.getLogger(ForwardMessageToCommuneGateway.class);

    protected static final String NO_FORWARDING_MARK = "MIXD";

    /**
     * Execution variable holding the sedex message type of the redirected definition; it is read
     * back when the envelope of a forwarded message is built.
     */
    public static final String ELM_SEDEX_MESSAGE_TYPE = "elmSedexMsgType";
    /**
     * Execution variable holding the list of sedex ids that forwarded messages go to, with one
     * entry appended per match.
     */
    public static final String MUNICIPALITY_RECIPIENTS_VAR_NAME = "municipalityRecipients";

    @Autowired
    private FileRepository fileRepository;

    public boolean shouldForwardMessage(DelegateExecution execution) throws Exception {
        SmclientExecution smce = smcExecution(execution);
        boolean shouldForwardMessage = false;
        ProcessState state = smce.getProcessState();
        // Only the first value of the messages map is inspected; an empty map makes this call
        // throw.
        Message message = (Message) CollectionUtils.get(state.getMessages().values(), 0);
        setSubMessageType(message);
        // Any other subtype returns false without opening the archive.
        if (ElmDomains.QST.getSmcSubtype().equalsIgnoreCase(message.getSubMessageType())) {
            // get municipality number
            ZipFile zipFile = new ZipFile(message.getMessageLocation());
            try {
                Enumeration<? extends ZipArchiveEntry> zipEntries = zipFile.getEntries();
                while (zipEntries.hasMoreElements()) {
                    ZipArchiveEntry zipEntry = zipEntries.nextElement();
                    // The ELM envelope entry and non-XML entries are skipped; the extension check
                    // ignores case.
                    if (!zipEntry.getName().equals(StatusCode.MessageType.ELM_ENVELOPE.getFileName())
                            && "xml".equalsIgnoreCase(FilenameUtils.getExtension(zipEntry.getName()))) {
                        String municipalityId = ElmMessageProducer.getMunicipalityId(zipEntry.getName());
                        // An XML entry without a municipality id ends the whole scan and makes the
                        // result false.
                        if (StringUtils.isEmpty(municipalityId)) {
                            log.info("No municipalityId fould in message {} with id {}", zipEntry.getName(), message.getMessageId());
                            shouldForwardMessage = false;
                            break;
                        }
                        String sedexId = smce.getSedexId();
                        MessageDefinition elmMsgDef = fileRepository.getRedirectedMessageDefinition(
                                sedexId, message.getMessageType(), message.getSubMessageType()
                        );
                        // Without a redirected definition for this sender and type, the entry is
                        // ignored and the result stays as it was.
                        if (elmMsgDef != null) {
                            List<Participant> participants = fileRepository.getParticipants(sedexId, elmMsgDef.getType(), elmMsgDef.getSubtype());
                            for (Participant participant : participants) {
                                // Only the first participant with the same municipality id is
                                // used, because the loop breaks after it; the outer scan then
                                // moves on to the next entry.
                                if (municipalityId.equals(participant.getMunicipalityId())) {
                                    log.info("{} will be forwarded to {} with id {}",
                                            message.getMessageId(),
                                            participant.getMunicipalityId(),
                                            participant.getSedexId());
                                    smce.setVariable(ELM_SEDEX_MESSAGE_TYPE, elmMsgDef.getType());
                                    Message forwardedMessage = createNewMessage(message, municipalityId);
                                    forwardedMessage.setRecipientId(participant.getSedexId());
                                    forwardedMessage.setSenderId(sedexId);
                                    // The map is keyed by participant sedex id, so a second XML
                                    // entry for the same participant replaces the earlier
                                    // forwarded message, while its id is appended to the
                                    // recipients list again.
                                    state.getMessages().put(participant.getSedexId(), forwardedMessage);
                                    addParticipantToRecipients(execution, participant);
                                    smce.updateProcessState();
                                    shouldForwardMessage = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            } finally {
                ZipFile.closeQuietly(zipFile);
            }
        }

        return shouldForwardMessage;
    }

    /**
     * Fills the subtype only when it is null or empty, deriving it from the file name; an existing
     * subtype is kept.
     */
    protected void setSubMessageType(Message message) {
        if (StringUtils.isEmpty(message.getSubMessageType())) {
            message.setSubMessageType(ElmDomains.fromFilename(message.getFileName()).getSmcSubtype());
        }
    }

    /**
     * Creates and registers the list on first use; later calls append to the list returned by the
     * execution.
     */
    private void addParticipantToRecipients(DelegateExecution execution, Participant participant) {
        List<String> recipientIds = (List<String>) execution.getVariable(MUNICIPALITY_RECIPIENTS_VAR_NAME);
        if (recipientIds == null) {
            recipientIds = new ArrayList<>();
            execution.setVariable(MUNICIPALITY_RECIPIENTS_VAR_NAME, recipientIds);
        }
        recipientIds.add(participant.getSedexId());
    }

    private Message createNewMessage(Message message, String municipalityId) throws IOException {
        ZipArchiveOutputStream zipArchiveOutputStream = null;
        ZipFile zipFile = null;
        File newFile;
        try {
            // The new archive sits next to the original and is named after the first matching XML
            // entry: an entry "dir/abc.xml" gives "data_abc.zip".
            newFile = new File(message.getFolder(), "data_" + getNewMessageFilename(message, municipalityId) + ".zip");
            zipFile = new ZipFile(message.getMessageLocation());
            Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
            zipArchiveOutputStream = new ZipArchiveOutputStream(new FileOutputStream(newFile));

            while (entries.hasMoreElements()) {
                ZipArchiveEntry zipArchiveEntry = entries.nextElement();
                // Copies every entry of the municipality, whatever its extension, keeping the
                // original entry name.
                if (municipalityId.equals(ElmMessageProducer.getMunicipalityId(zipArchiveEntry.getName()))) {
                    ZipTool.copyZipEntry(zipFile.getInputStream(zipArchiveEntry), zipArchiveOutputStream,
                            zipArchiveEntry.getName());
                }
            }
        } finally {
            // Both archives are closed even when copying fails; an exception then propagates and
            // no message is returned.
            IOUtils.closeQuietly(zipFile);
            IOUtils.closeQuietly(zipArchiveOutputStream);
        }

        Message newMessage = new Message(newFile);
        newMessage.setMandant(message.getMandant());
        // The forwarded message gets a fresh id, and mandant, types, subject and action are
        // copied; sender and recipient are set by the caller.
        newMessage.setMessageId(IdGenerator.generateId());
        newMessage.setMessageType(message.getMessageType());
        newMessage.setSubMessageType(message.getSubMessageType());
        newMessage.setSubject(message.getSubject());
        newMessage.setAction(message.getAction());

        return newMessage;
    }

    /**
     * Opens the archive separately from the copy and returns the base name of the first XML entry
     * for the municipality.
     */
    private String getNewMessageFilename(Message message, String municipalityId) throws IOException {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(message.getMessageLocation());
            Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
            while (entries.hasMoreElements()) {
                ZipArchiveEntry zipArchiveEntry = entries.nextElement();
                if (municipalityId.equals(ElmMessageProducer.getMunicipalityId(zipArchiveEntry.getName()))
                        && "xml".equalsIgnoreCase(FilenameUtils.getExtension(zipArchiveEntry.getName()))) {
                    return FilenameUtils.removeExtension(FilenameUtils.getName(zipArchiveEntry.getName()));
                }
            }
            // Reached when no XML entry matches, which aborts createNewMessage before any output
            // file is opened.
            throw new IOException(
                String.format("File %s does not include an xml file for municipality id %s",
                    message.getMessageLocation(), municipalityId));
        } finally {
            IOUtils.closeQuietly(zipFile);
        }
    }
}
