/*
 * Delivers the answer built by CreateAnswerServiceTask. The task takes the zip/envelope pair
 * stored for the recipient in the process state and moves both into the adapter outbox of the
 * ECH0058V4 domain for this sedexId. All moves run in one file transaction. A second transaction
 * then deletes the directory that held the zip.
 */
package ch.admin.smclient.process.monitoring;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Pair;
import ch.admin.smclient.process.basic.SmclientDelegate;
import ch.admin.smclient.process.basic.SmclientExecution;
import ch.admin.smclient.service.DomainParameters;
import ch.admin.smclient.service.DomainRepository;
import ch.admin.smclient.service.postfach.MailboxFolder;
import ch.admin.smclient.service.repository.DirectoryRepository;
import ch.admin.smclient.util.file.DeleteDirectory;
import ch.admin.smclient.util.file.MoveToDirectory;
import ch.admin.smclient.util.file.TransactionalFileResource;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("moveAnswerServiceTask")
public class MoveAnswerServiceTask extends SmclientDelegate {

    private static final Logger log = LoggerFactory.getLogger(MoveAnswerServiceTask.class);

    @Autowired
    private DirectoryRepository directoryRepository;

    @Autowired
    private DomainRepository domainRepository;

    @Autowired
    private TransactionalFileResource transactionalFileResource;

    @Override
    protected void doExecute(SmclientExecution smce) {
        // The domain is fixed to ECH0058V4 rather than taken from the execution, so every answer
        // goes to that domain's outbox.
        final Domain domain = domainRepository.findByName(DomainParameters.ECH0058V4.getName());
        final String sedexId = smce.getSedexId();
        final String messageId = smce.getMessage().getMessageId();
        final MailboxFolder mailboxFolder = MailboxFolder.ADAPTER_OUTBOX;
        log.info("{} and domain {} - moving receipt for messageId {} to location {}", sedexId, domain, messageId, mailboxFolder);

        // Relies on CreateAnswerServiceTask having stored a pair for this recipientId earlier in
        // the same process.
        Pair<File, File> sedexHeader = smce.getProcessState().getProtocolReceipt(smce.getRecipientId());
        final File dest = directoryRepository.getDirectoryLocation(sedexId, mailboxFolder.getLocationKey(), domain);

        log.info("{} and domain {} - moving receipt {} for messageId {} to location {}", sedexId, domain,
                sedexHeader.getFirst(), messageId, dest);

        // The envelope is moved under a tmp_ name first and then renamed, so it shows up under its
        // final name only after the zip is already in dest. For example, envelope.xml becomes
        // tmp_envelope.xml and then envelope.xml.
        final File tmpName = new File(dest, "tmp_" + sedexHeader.getSecond().getName());
        transactionalFileResource.executeInTransaction(session -> {
            new MoveToDirectory(sedexHeader.getFirst(), dest).execute(session);
            session.moveFile(sedexHeader.getSecond(), tmpName);
            session.moveFile(tmpName, new File(dest, sedexHeader.getSecond().getName()));
        });
        // Runs as its own transaction after the moves have completed. It removes the zip's former
        // parent, which in CreateAnswerServiceTask is the temp directory that also holds the
        // message XML.
        transactionalFileResource.executeInTransaction(new DeleteDirectory(sedexHeader.getFirst().getParentFile()));
    }
}
