package ch.admin.smclient.service;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.service.repository.FileRepository;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.HierarchicalConfiguration;
import org.apache.commons.configuration2.tree.ImmutableNode;
import org.springframework.stereotype.Component;

/**
 * Finds a mandant's nodes in smclient.xml: the mandant, its domains and their scripts.
 */
@Component
public class MessageProcessConfiguration {

    private final FileRepository fileRepository;

    public MessageProcessConfiguration(FileRepository fileRepository) {
        this.fileRepository = fileRepository;
    }

    /**
     * The mandant's node of the domain, null when the mandant has no such domain.
     */
    public Configuration getConfiguration(String sedexId, Domain domain) {
        return fileRepository.getMandant(sedexId).configurationsAt("domain").stream()
                .filter(d -> domain.getName().equals(d.getString("[@name]")))
                .findFirst()
                .orElse(null);
    }

    /**
     * The domain node's script for type, subtype and process name, null when there is none (or no
     * domain node).
     */
    @SuppressWarnings("unchecked")
    public Configuration getScriptConfiguration(Configuration configuration, String type, String subtype, String processName) {
        if (configuration == null) {
            return null;
        }
        return ((HierarchicalConfiguration<ImmutableNode>) configuration).configurationsAt("script").stream()
                .filter(s -> type.equals(s.getString("[@type]")) && subtype.equals(s.getString("[@subtype]"))
                        && processName.equals(s.getString("[@process]")))
                .findFirst()
                .orElse(null);
    }
}
