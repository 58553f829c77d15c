package ch.admin.smclient.service;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Message.MessageState;
import ch.admin.smclient.model.Pair;
import ch.admin.smclient.model.rules.Usecase;
import ch.admin.smclient.service.postfach.MailboxFolder;
import ch.admin.smclient.service.postfach.MailboxService;
import ch.admin.smclient.service.repository.DirectoryRepository;
import ch.admin.smclient.service.repository.FileRepository;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.commons.configuration2.HierarchicalConfiguration;
import org.apache.commons.configuration2.tree.ImmutableNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Moves a message (with its envelope) to the folder its mandant's rule for the use case names: a
 * location key of the rule's domain or a path relative to the home. Without a rule it goes to the
 * failed folder (use case FAILED) or the inbox of the mandant's first domain.
 */
@Component
public class Triage {

    private static final Logger log = LoggerFactory.getLogger(Triage.class);

    private final RuleAccessor ruleAccessor;
    private final DirectoryRepository directoryRepository;
    private final DomainRepository domainRepository;
    private final FileRepository fileRepository;
    private final MailboxService mailboxService;

    public Triage(RuleAccessor ruleAccessor, DirectoryRepository directoryRepository, DomainRepository domainRepository,
                  FileRepository fileRepository, MailboxService mailboxService) {
        this.ruleAccessor = ruleAccessor;
        this.directoryRepository = directoryRepository;
        this.domainRepository = domainRepository;
        this.fileRepository = fileRepository;
        this.mailboxService = mailboxService;
    }

    public void executeTriage(Message message, Usecase usecase) throws IOException {
        String sedexId = message.getMandant().getSedexId();
        Pair<String, HierarchicalConfiguration<ImmutableNode>> rule = ruleAccessor.findRuleAndDomain(message, usecase);
        String domainName = rule != null ? rule.getFirst()
                : fileRepository.getMandant(sedexId).getString("domain(0)[@name]");
        String folder = rule != null ? rule.getSecond().getString("[@folder]")
                : (usecase == Usecase.FAILED ? MailboxFolder.FAILED : MailboxFolder.INBOX).getLocationKey();
        File directory;
        if (Arrays.stream(MailboxFolder.values()).anyMatch(f -> f.getLocationKey().equals(folder))) {
            directory = directoryRepository.getDirectoryLocation(sedexId, folder, domainRepository.findByName(domainName));
        } else {
            directory = Files.createDirectories(fileRepository.getHome().toPath().resolve(folder)).toFile();
        }
        log.info("{} - triage {} of message {} to {}", sedexId, usecase, message.getMessageId(), directory);
        mailboxService.moveMessage(message, directory, MessageState.MOVE_ACTION);
    }
}
