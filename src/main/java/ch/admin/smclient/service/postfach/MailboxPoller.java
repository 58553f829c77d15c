package ch.admin.smclient.service.postfach;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.process.basic.ProcessBroker;
import ch.admin.smclient.service.DomainParameters;
import ch.admin.smclient.service.DomainRepository;
import ch.admin.smclient.service.MessageHandler;
import ch.admin.smclient.service.repository.DirectoryRepository;
import ch.admin.smclient.service.repository.FileRepository;
import ch.admin.smclient.util.ZipTool;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipFile;

import org.apache.commons.configuration2.HierarchicalConfiguration;
import org.apache.commons.configuration2.tree.ImmutableNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Hands the files of each mandant's domain folders to the process broker: complete zips of the
 * outbox start a send process, receipts of the adapter continue the send process, zips of the
 * adapter inbox whose envelope is there a receive process, and for ELM the data files that the
 * adapter sent or failed to transmit continue the ELM send process (their envelopes are then
 * deleted, as the broker consumes only the data file).
 */
@Component
public class MailboxPoller {

    private static final Logger log = LoggerFactory.getLogger(MailboxPoller.class);

    private final FileRepository fileRepository;
    private final DirectoryRepository directoryRepository;
    private final DomainRepository domainRepository;
    private final ProcessBroker processBroker;

    public MailboxPoller(FileRepository fileRepository, DirectoryRepository directoryRepository,
                         DomainRepository domainRepository, ProcessBroker processBroker) {
        this.fileRepository = fileRepository;
        this.directoryRepository = directoryRepository;
        this.domainRepository = domainRepository;
        this.processBroker = processBroker;
    }

    @Scheduled(fixedDelayString = "${smclient.poll-interval:2000}")
    public void poll() {
        for (HierarchicalConfiguration<ImmutableNode> mandant : fileRepository.getConfiguration().configurationsAt("mandant")) {
            String sedexId = mandant.getString("[@sedexId]");
            for (String name : mandant.getList(String.class, "domain[@name]")) {
                poll(sedexId, DomainParameters.valueOf(name.toUpperCase(Locale.ROOT)), domainRepository.findByName(name));
            }
        }
    }

    private void poll(String sedexId, DomainParameters parameters, Domain domain) {
        String sendProcessName = parameters.getSendProcessName();
        forEach(directoryRepository.getSmclientOutbox(sedexId, domain),
                f -> f.getName().endsWith(".zip") && isCompleteZip(f),
                f -> processBroker.startSendProcess(sedexId, f, sendProcessName));
        // receipts first: an answer in the inbox finds its send process past the sedex receipt
        forEach(folder(sedexId, MailboxFolder.ADAPTER_RECEIPTS, domain),
                f -> f.getName().startsWith("receipt_") && f.getName().endsWith(".xml"),
                f -> processBroker.continueProcess(sedexId, f, sendProcessName));
        forEach(directoryRepository.getAdapterInbox(sedexId, domain),
                f -> f.getName().endsWith(".zip") && MessageHandler.createEnvelopeFileLocation(f).exists(),
                f -> processBroker.startReceiveProcess(sedexId, f, parameters));
        if (parameters == DomainParameters.ELM) {
            for (MailboxFolder folder : List.of(MailboxFolder.ADAPTER_SENT, MailboxFolder.ADAPTER_FAILED_TO_TRANSMIT)) {
                forEach(folder(sedexId, folder, domain), this::isDataFile, f -> {
                    processBroker.continueElmProcess(sedexId, f, sendProcessName);
                    if (!f.exists()) {
                        Files.deleteIfExists(MessageHandler.createEnvelopeFileLocation(f).toPath());
                    }
                });
            }
        }
    }

    private File folder(String sedexId, MailboxFolder folder, Domain domain) {
        return directoryRepository.getDirectoryLocation(sedexId, folder.getLocationKey(), domain);
    }

    private boolean isDataFile(File file) {
        return file.getName().startsWith(ZipTool.DATA_FILE_PREFIX) && file.getName().endsWith(".zip");
    }

    /**
     * A zip that is still being written has no central directory yet and does not open.
     */
    private boolean isCompleteZip(File file) {
        try (ZipFile zip = new ZipFile(file)) {
            return true;
        } catch (IOException e) {
            log.debug("{} is not a complete zip yet: {}", file, e.getMessage());
            return false;
        }
    }

    private void forEach(File directory, FileFilter filter, FileAction action) {
        File[] files = directory.listFiles(filter);
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            try {
                action.accept(file);
            } catch (Exception e) {
                log.error("Handing {} to the process broker failed", file, e);
            }
        }
    }

    private interface FileAction {
        void accept(File file) throws Exception;
    }
}
