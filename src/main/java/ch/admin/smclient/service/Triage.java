/*
 * Moves a message to the folder chosen by its mandant's rule for the use case. RuleAccessor
 * supplies the rule together with its domain name, DirectoryRepository turns the rule's folder key
 * and that domain into a directory, and MailboxService moves the data file with its envelope and
 * sets the state. Without a rule the target is the inbox of the mandant's first listed domain.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Message.MessageState;
import ch.admin.smclient.model.Pair;
import ch.admin.smclient.model.rules.Usecase;
import ch.admin.smclient.service.postfach.MailboxFolder;
import ch.admin.smclient.service.postfach.MailboxService;
import ch.admin.smclient.service.repository.DirectoryRepository;

import java.io.File;
import java.io.IOException;

import org.apache.commons.configuration2.HierarchicalConfiguration;
import org.apache.commons.configuration2.tree.ImmutableNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Moves a message (with its envelope) to the folder of the rule's domain that its mandant's rule for
 * the use case names; without a rule to the inbox of the mandant's first domain.
 */
@Component
public class Triage {

    private static final Logger log = LoggerFactory.getLogger(Triage.class);

    private final RuleAccessor ruleAccessor;
    private final DirectoryRepository directoryRepository;
    private final DomainRepository domainRepository;
    private final MailboxService mailboxService;

    public Triage(RuleAccessor ruleAccessor, DirectoryRepository directoryRepository, DomainRepository domainRepository,
                  MailboxService mailboxService) {
        this.ruleAccessor = ruleAccessor;
        this.directoryRepository = directoryRepository;
        this.domainRepository = domainRepository;
        this.mailboxService = mailboxService;
    }

    public void executeTriage(Message message, Usecase usecase) throws IOException {
        String sedexId = message.getMandant().getSedexId();
        Pair<String, HierarchicalConfiguration<ImmutableNode>> rule = ruleAccessor.findRuleAndDomain(message, usecase);
        // The rule's folder attribute is a location key resolved within the rule's own domain,
        // looked up by name, not within the mandant's first domain; DirectoryRepository creates
        // the directory if it does not exist yet.
        File directory = rule != null
                ? directoryRepository.getDirectoryLocation(sedexId, rule.getSecond().getString("[@folder]"), domainRepository.findByName(rule.getFirst()))
                : directoryRepository.getDirectoryLocation(sedexId, MailboxFolder.INBOX.getLocationKey(), directoryRepository.getFirstDomain(sedexId));
        log.info("{} - triage {} of message {} to {}", sedexId, usecase, message.getMessageId(), directory);
        // Besides moving the files, this sets the state to MOVE_ACTION and persists the message
        // when it already has an id.
        mailboxService.moveMessage(message, directory, MessageState.MOVE_ACTION);
    }
}
