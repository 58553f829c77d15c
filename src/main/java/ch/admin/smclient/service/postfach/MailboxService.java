package ch.admin.smclient.service.postfach;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Message.MessageState;
import ch.admin.smclient.service.MessageHandler;
import ch.admin.smclient.service.MessageRepository;
import ch.admin.smclient.service.repository.DirectoryRepository;
import ch.admin.smclient.util.file.TransactionalFileResource;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Moves and copies a message's data file together with its envelope (if one lies next to it) into
 * a mailbox folder, in one file transaction. A name taken in the folder is replaced by a free one
 * ({@code data_X_1.zip} with {@code envl_X_1.xml}); the envelope shows up after the data file.
 */
@Service
public class MailboxService {

    private static final Logger log = LoggerFactory.getLogger(MailboxService.class);

    private final DirectoryRepository directoryRepository;
    private final TransactionalFileResource transactionalFileResource;
    private final MessageRepository messageRepository;

    public MailboxService(DirectoryRepository directoryRepository, TransactionalFileResource transactionalFileResource,
            MessageRepository messageRepository) {
        this.directoryRepository = directoryRepository;
        this.transactionalFileResource = transactionalFileResource;
        this.messageRepository = messageRepository;
    }

    public void moveMessage(Message message, MailboxFolder folder, MessageState state, Domain domain) {
        moveMessage(message, directory(message, folder, domain), state);
    }

    /**
     * Moves the message into the directory, updates its location and sets its state; a stored
     * message records both.
     */
    public void moveMessage(Message message, File directory, MessageState state) {
        message.setMessageLocation(transfer(message.getMessageLocation(), directory, true));
        message.setMessageState(state);
        if (message.getId() != null) {
            messageRepository.persist(message);
        }
    }

    /**
     * Copies the message into the folder; the message itself is left as it is.
     */
    public void copyMessage(Message message, MailboxFolder folder, Domain domain) {
        transfer(message.getMessageLocation(), directory(message, folder, domain), false);
    }

    private File directory(Message message, MailboxFolder folder, Domain domain) {
        return directoryRepository.getDirectoryLocation(message.getMandant().getSedexId(), folder.getLocationKey(), domain);
    }

    private File transfer(File data, File directory, boolean move) {
        File envelope = MessageHandler.createEnvelopeFileLocation(data);
        File target = freeTarget(data, directory);
        File targetEnvelope = MessageHandler.createEnvelopeFileLocation(target);
        File tmpEnvelope = new File(directory, "tmp_" + targetEnvelope.getName());
        log.info("{} {} to {}", move ? "Moving" : "Copying", data, target);
        transactionalFileResource.executeInTransaction(session -> {
            if (move) {
                session.moveFile(data, target);
            } else {
                session.copyFile(data, target);
            }
            if (session.fileExists(envelope)) {
                if (move) {
                    session.moveFile(envelope, tmpEnvelope);
                } else {
                    session.copyFile(envelope, tmpEnvelope);
                }
                session.moveFile(tmpEnvelope, targetEnvelope);
            }
        });
        return target;
    }

    /**
     * The data file's name in the directory, with a counter added when it or its envelope exists.
     */
    private static File freeTarget(File data, File directory) {
        String base = FilenameUtils.getBaseName(data.getName());
        String extension = FilenameUtils.getExtension(data.getName());
        File target = new File(directory, data.getName());
        for (int i = 1; target.exists() || MessageHandler.createEnvelopeFileLocation(target).exists(); i++) {
            target = new File(directory, base + "_" + i + "." + extension);
        }
        return target;
    }
}
