package ch.admin.smclient.service.repository;

import ch.admin.smclient.model.validate.message.Answer;
import ch.admin.smclient.model.validate.message.MessageDefinition;
import ch.admin.smclient.model.validate.participant.Participant;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.BaseHierarchicalConfiguration;
import org.apache.commons.configuration2.HierarchicalConfiguration;
import org.apache.commons.configuration2.XMLConfiguration;
import org.apache.commons.configuration2.builder.fluent.Configurations;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.tree.ImmutableNode;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Repository;

/**
 * Reads the home folder's smclient.xml: the global settings, the repository of message definitions
 * and the mandants. The repository is the same for every mandant.
 */
@Repository
public class FileRepository {

    private final File home;
    private final XMLConfiguration configuration;

    public FileRepository(@Value("${smclient.home:./home}") File home) throws ConfigurationException {
        this.home = home.getAbsoluteFile();
        this.configuration = new Configurations().xml(new File(this.home, "smclient.xml"));
    }

    public File getHome() {
        return home;
    }

    public XMLConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * The answer the definition of type and subtype asks for, empty when it asks for none.
     */
    public Optional<Answer> getAnswer(String sedexId, String type, String subtype) {
        return getDefinition(type, subtype)
                .filter(d -> d.getString("[@answerSubtype]") != null)
                .map(d -> new Answer(d.getString("[@answerSubtype]")));
    }

    public String getDefaultLocale(String sedexId) {
        return getMandant(sedexId).getString("[@locale]", "de");
    }

    public long getJMSDeliveryDelayInMillis() {
        return configuration.getLong("jmsDeliveryDelay", 0);
    }

    public String getMonitoringMessageTypes() {
        return configuration.getString("monitoring.messageTypes", "");
    }

    public String getMonitoringMessageSubtypes() {
        return configuration.getString("monitoring.messageSubtypes", "");
    }

    /**
     * The answer template of the request of type whose answer has the given subtype, in the home.
     */
    public Path getMonitoringTemplate(String sedexId, String type, String answerSubtype) {
        return definition(d -> type.equals(d.getString("[@type]")) && answerSubtype.equals(d.getString("[@answerSubtype]")))
                .map(d -> home.toPath().resolve(d.getString("[@answerTemplate]")))
                .orElseThrow(() -> new IllegalStateException("No answer template for " + type + "-" + answerSubtype));
    }

    /**
     * The definition a message of type and subtype is redirected to, null when it is not redirected.
     */
    public MessageDefinition getRedirectedMessageDefinition(String sedexId, String type, String subtype) {
        return getDefinition(type, subtype)
                .filter(d -> d.getString("[@redirectType]") != null)
                .map(d -> new MessageDefinition(d.getString("[@redirectType]"), d.getString("[@redirectSubtype]")))
                .orElse(null);
    }

    public List<Participant> getParticipants(String sedexId, String type, String subtype) {
        return getDefinition(type, subtype)
                .map(d -> d.configurationsAt("participant").stream()
                        .map(p -> new Participant(p.getString("[@sedexId]"), p.getString("[@municipalityId]")))
                        .collect(Collectors.toList()))
                .orElse(List.of());
    }

    public boolean isShouldWaitForEnvelope(String sedexId) {
        return getMandant(sedexId).getBoolean("[@waitForEnvelope]", false);
    }

    /**
     * The repository's definition of type and subtype.
     */
    public Optional<HierarchicalConfiguration<ImmutableNode>> getDefinition(String type, String subtype) {
        return definition(d -> Objects.equals(type, d.getString("[@type]")) && Objects.equals(subtype, d.getString("[@subtype]")));
    }

    private Optional<HierarchicalConfiguration<ImmutableNode>> definition(Predicate<HierarchicalConfiguration<ImmutableNode>> filter) {
        return configuration.configurationsAt("repository.message").stream().filter(filter).findFirst();
    }

    /**
     * The mandant's node; an empty one when the mandant is not configured, so that defaults apply.
     */
    public HierarchicalConfiguration<ImmutableNode> getMandant(String sedexId) {
        return configuration.configurationsAt("mandant").stream()
                .filter(m -> sedexId.equals(m.getString("[@sedexId]")))
                .findFirst()
                .orElseGet(BaseHierarchicalConfiguration::new);
    }
}
