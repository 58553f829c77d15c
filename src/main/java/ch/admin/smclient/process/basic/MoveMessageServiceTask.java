package ch.admin.smclient.process.basic;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.rules.Usecase;
import ch.admin.smclient.service.RuleAccessor;
import ch.admin.smclient.service.Triage;
import ch.admin.smclient.service.postfach.MailboxFolder;

import org.operaton.bpm.engine.delegate.DelegateExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Moves the message to the mailbox folder given in the BPMN service task.
 */
@Component("moveMessageServiceTask")
public class MoveMessageServiceTask extends AbstractBpmnAction  {

    private static final Logger log = LoggerFactory.getLogger(MoveMessageServiceTask.class);

    @Autowired
    private RuleAccessor ruleAccessor;
    @Autowired
    private Triage triage;

    public void execute(DelegateExecution execution, String folder) throws Exception {
        log.info("Execute is called, execution: {}, folder: {}", execution, folder);
        SmclientExecution smce = smcExecution(execution);
        Message message = smce.getMessage();
        // valueOf throws IllegalArgumentException for an unknown folder name, before any move or
        // triage happens.
        MailboxFolder mailboxFolder = MailboxFolder.valueOf(folder);
        Domain domain = smce.getDomain();
        String sedexId = smce.getSedexId();
        String messageId = message.getMessageId();
        log.debug("{} and domain {} - moving message {} to location {}", sedexId, domain, messageId, mailboxFolder);

        /*
        For a folder of messages that failed during sending, the triage is executed
        if a rule for the FAILED use case exists, and the method returns.
        Otherwise the message is moved to the folder.
        */
        if (mailboxFolder.failedDuringSend()) {
            log.warn("w-0500: {} and domain {} - moving message {} to location {}", sedexId, domain, messageId, mailboxFolder);
            // Triage replaces the move. When a FAILED rule exists, the move below is skipped and
            // only the triage runs.
            if (ruleAccessor.findRule(message, Usecase.FAILED) != null) {
                triage.executeTriage(message, Usecase.FAILED);
                return;
            }
        }
        // Reached for all other folders, and for failed-send folders without a FAILED rule.
        mailbox.moveMessage(message, mailboxFolder, Message.MessageState.MOVE_ACTION, domain);
    }
}
