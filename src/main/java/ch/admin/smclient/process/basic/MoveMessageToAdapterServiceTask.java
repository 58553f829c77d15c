package ch.admin.smclient.process.basic;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.postfach.MailboxFolder;

import org.operaton.bpm.engine.delegate.DelegateExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Implementation for the moveMessageToAdapter service task.
 */
@Component("moveMessageToAdapterServiceTask")
public class MoveMessageToAdapterServiceTask extends AbstractBpmnAction {

    private static final Logger log = LoggerFactory.getLogger(MoveMessageToAdapterServiceTask.class);

    /**
     * Copies the message to the mailbox folder given as constant value in the BPMN service task.
     * This makes it possible to configure for each process separately where copies of messages
     * have to be saved.
     */
    public void execute(DelegateExecution execution, String folder) throws Exception {
        SmclientExecution smce = smcExecution(execution);

        log.debug("copying message to location {}", folder);
        Message message = smce.getMessage();
        Domain domain = smce.getDomain();
        // This copies rather than moves, so the message remains in its current folder. An unknown
        // folder name throws IllegalArgumentException from valueOf.
        mailbox.copyMessage(message, MailboxFolder.valueOf(folder), domain);

    }
}
