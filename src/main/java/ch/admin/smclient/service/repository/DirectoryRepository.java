/*
 * Resolves a mandant's domain folders and per-domain limits from that domain's configuration node,
 * and falls back to defaults when an attribute or the whole node is missing. Each folder lookup
 * goes through getDirectoryLocation, which picks a configured path or the default path and creates
 * the directory every time it is called. The named getters are shortcuts that supply a
 * MailboxFolder location key.
 */
package ch.admin.smclient.service.repository;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.service.DomainRepository;
import ch.admin.smclient.service.MessageProcessConfiguration;
import ch.admin.smclient.service.postfach.MailboxFolder;

import java.io.File;
import java.util.Optional;

import org.apache.commons.configuration2.BaseHierarchicalConfiguration;
import org.apache.commons.configuration2.Configuration;
import org.springframework.stereotype.Repository;

/**
 * The folders and limits of a mandant's domain in smclient.xml. A folder that the domain does not
 * list is {@code <home>/<sedexId>/<domain>/<locationKey>}; a folder is created when missing.
 */
@Repository
public class DirectoryRepository {

    private final FileRepository fileRepository;
    private final MessageProcessConfiguration messageProcessConfiguration;
    private final DomainRepository domainRepository;

    public DirectoryRepository(FileRepository fileRepository, MessageProcessConfiguration messageProcessConfiguration,
                               DomainRepository domainRepository) {
        this.fileRepository = fileRepository;
        this.messageProcessConfiguration = messageProcessConfiguration;
        this.domainRepository = domainRepository;
    }

    public File getDirectoryLocation(String sedexId, String locationKey, Domain domain) {
        Configuration node = domainNode(sedexId, domain);
        // The position of locationKey among the folder keys; it is -1 when the key is not listed,
        // which is also the case for an empty node.
        int index = node.getList("folder[@key]").indexOf(locationKey);
        // Without an entry, e.g. sedex id X, domain d and key inbox give "X/d/inbox"; with one,
        // the text of the folder element at the same index is used.
        String path = index < 0 ? sedexId + "/" + domain.getName() + "/" + locationKey : node.getString("folder(" + index + ")");
        // Path.resolve returns a configured absolute path as it is, so only relative paths end up
        // under home.
        File directory = fileRepository.getHome().toPath().resolve(path).toFile();
        // The result of mkdirs is ignored, so a directory that cannot be created is still
        // returned.
        directory.mkdirs();
        return directory;
    }

    public File getSmclientOutbox(String sedexId, Domain domain) {
        return getDirectoryLocation(sedexId, MailboxFolder.OUTBOX.getLocationKey(), domain);
    }

    public File getAdapterInbox(String sedexId, Domain domain) {
        return getDirectoryLocation(sedexId, MailboxFolder.ADAPTER_INBOX.getLocationKey(), domain);
    }

    public File getAdapterFailedToTransmit(String sedexId, Domain domain) {
        return getDirectoryLocation(sedexId, MailboxFolder.ADAPTER_FAILED_TO_TRANSMIT.getLocationKey(), domain);
    }

    /**
     * The failed folder of the mandant's first domain.
     */
    public File getSmclientFailed(String sedexId) {
        return getDirectoryLocation(sedexId, MailboxFolder.FAILED.getLocationKey(), getFirstDomain(sedexId));
    }

    public Domain getFirstDomain(String sedexId) {
        // domain(0) is the first domain the mandant lists, the same one Triage falls back to.
        return domainRepository.findByName(fileRepository.getMandant(sedexId).getString("domain(0)[@name]"));
    }

    public boolean getShouldSedexReceiptBeAdded(String sedexId, Domain domain) {
        return domainNode(sedexId, domain).getBoolean("[@addReceipt]", false);
    }

    /**
     * The number of days an ELM send process waits for the adapter.
     */
    public String getElmTimeoutDuration(String sedexId, Domain domain) {
        // Returned as text, "30" when unset; callers parse it themselves.
        return domainNode(sedexId, domain).getString("[@elmTimeoutDays]", "30");
    }

    public int getMaxNumMsg(String sedexId, boolean pdfStep, Domain domain) {
        Configuration node = domainNode(sedexId, domain);
        // Defaults are 20 messages for the PDF step and 100 otherwise.
        return pdfStep ? node.getInt("[@pdfMaxNumMsg]", 20) : node.getInt("[@maxNumMsg]", 100);
    }

    public int getMaxSize(String sedexId, boolean pdfStep, Domain domain) {
        Configuration node = domainNode(sedexId, domain);
        // Defaults are 200000 for the PDF step and 1000000 otherwise.
        return pdfStep ? node.getInt("[@pdfMaxSize]", 200000) : node.getInt("[@maxSize]", 1000000);
    }

    /**
     * The domain's node, an empty one when the mandant does not configure the domain.
     */
    private Configuration domainNode(String sedexId, Domain domain) {
        // An empty node makes every attribute take its default and every folder take the default
        // path, instead of failing on null.
        return Optional.ofNullable(messageProcessConfiguration.getConfiguration(sedexId, domain))
                .orElseGet(BaseHierarchicalConfiguration::new);
    }
}
