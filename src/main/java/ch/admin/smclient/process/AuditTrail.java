/*
 * Records an audit entry for the messages of the current process step. The step's message state is
 * read from the current diagram element's auditId property and mapped onto MessageState, with
 * UNKNOWN_ACTION used when the property is blank or names no constant. With no recipient id, every
 * message in the process state is persisted. With a recipient id, only that recipient's message is
 * persisted and the returned instance is put back into the process state, which is then saved
 * again if that message had no id or no audit trail. persistMessage works on the stored copy from
 * the repository when one exists, keeps the parsed document of the in-memory copy, and moves the
 * original file location variables onto the new audit entry.
 */
package ch.admin.smclient.process;

import ch.admin.smclient.model.Audit;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Message.MessageState;
import ch.admin.smclient.process.basic.ProcessState;
import ch.admin.smclient.process.basic.SmclientDelegate;
import ch.admin.smclient.process.basic.SmclientExecution;
import ch.admin.smclient.process.util.BpmnHelper;
import ch.admin.smclient.service.MessageRepository;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.operaton.bpm.model.bpmn.instance.operaton.OperatonProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class AuditTrail extends SmclientDelegate {

    private static final Logger log = LoggerFactory.getLogger(AuditTrail.class);

    @Autowired
    MessageRepository messageRepository;

    @Override
    public void doExecute(SmclientExecution execution) {
        update(execution);
    }

    private void update(SmclientExecution smce) {
        String state = getAuditId(smce);
        String recipientId = smce.getRecipientId();
        ProcessState processState = smce.getProcessState();
        MessageState messageState;
        // A missing or empty auditId property yields "" from getAuditId and lands here.
        if (StringUtils.isBlank(state)) {
            messageState = MessageState.UNKNOWN_ACTION;
        } else {
            try {
                // valueOf needs an exact, case-sensitive constant name; any other text throws
                // IllegalArgumentException and is mapped to UNKNOWN_ACTION below.
                messageState = MessageState.valueOf(state);
            } catch (IllegalArgumentException e) {
                log.debug("{} gives exception: {}", state, e.getMessage());
                messageState = MessageState.UNKNOWN_ACTION;
            }
        }
        // Only the single-recipient branch can set this, so the loop over all messages never
        // triggers a process state update.
        boolean needToUpdateState = false;
        if (StringUtils.isBlank(recipientId)) {
            Map<String, Message> messages = processState.getMessages();
            for (Message message : messages.values()) {
                persistMessage(message, messageState, processState.getErrorText(), smce);
            }
        } else {
            Message message = processState.getMessage(recipientId);
            if (message != null) {
                // Evaluated before persistMessage adds an audit entry, so it reflects whether the
                // message was unsaved or had no audit trail when the step started.
                needToUpdateState = message.getId() == null || message.getAuditTrail() == null;
                message = persistMessage(message, messageState, processState.getErrorText(), smce);
                // The returned instance may be the copy loaded from the database, so it replaces
                // the one held in the process state.
                processState.setMessage(recipientId, message);
            }
        }
        if (needToUpdateState) {
            // Writes the process state back through the execution only when the stored message was
            // new or had no audit trail before this step.
            smce.updateProcessState();
        }
    }

    /**
     * Retrieve the auditId from the "auditId" property of the current diagram element.
     * 
     * @param smce The current resource where all information about the current process is stored
     * @return the auditId, or an empty string if the property is not set
     */
    private String getAuditId(SmclientExecution smce) {
        Collection<OperatonProperty> properties = BpmnHelper.getProperties(smce.getExecution());
        String result = "";
        // If the property appears more than once, the last matching value wins.
        for (OperatonProperty property : properties) {
            if ("auditId".equals(property.getOperatonName())) {
                result = property.getOperatonValue();
            }
        }
        return result;
    }

    /**
     * Persist the given message in database
     * @param message the message to persist
     * @param messageState the state of the message
     * @param errorText the errorText of the message
     * @param executionContext the execution holding the original file location, may be null
     * @return the persisted message
     */
    @Transactional
    public Message persistMessage(Message message, MessageState messageState, String errorText,
            SmclientExecution executionContext) {
        // The audit is built from the passed-in message, before it may be replaced by the database
        // copy below.
        Audit audit = new Audit(message);
        audit.setError(errorText);
        log.debug("update audit trail for message with id '{}', messageId '{}', messageState {}",
                message.getId(), message.getMessageId(), messageState);

        if (message.getId() != null) {
            // The parsed document is taken from the in-memory message first, because the instance
            // loaded from the database replaces it and is then given this document.
            Document parsedMessage = message.getParsedDocument();
            Message msgFromDb = messageRepository.findById(message.getId());
            // When the row is gone, the in-memory message stays in use and is written again by
            // persist below.
            if (msgFromDb == null) {
                log.info("Message with id {}, {} was not in the database anymore. It will be rewritten.",
                        message.getId(), message.getMessageId());
            } else {
                message = msgFromDb;
            }
            message.setParsedDocument(parsedMessage);
        }
        message.setMessageState(messageState);

        audit.updateAudit(message);

        // A null context is allowed, and then no file location is recorded.
        if (executionContext != null) {
            String originalFilePath = (String) executionContext.getVariable("originalFilePath");
            String originalFileName = (String) executionContext.getVariable("originalFileName");

            // Both variables must be set. They are then cleared, so the original location is
            // recorded on only one audit entry per process.
            if (originalFileName != null && originalFilePath != null) {
                audit.setOldFileName(originalFileName);
                audit.setOldFolder(originalFilePath);
                executionContext.setVariable("originalFilePath", null);
                executionContext.setVariable("originalFileName", null);
            }
        }

        message.addAuditTrail(audit);
        message.setLastChange(new Date());

        // The message and its new audit are handed to the repository together after the audit has
        // been added to the message's trail.
        messageRepository.persist(message, audit);
        log.debug("Audit updated for message id '{}', audit id '{}'", message.getMessageId(), audit.getId());
        return message;
    }
}
