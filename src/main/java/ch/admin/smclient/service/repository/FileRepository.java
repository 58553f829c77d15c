package ch.admin.smclient.service.repository;

import ch.admin.smclient.model.validate.message.Answer;
import ch.admin.smclient.model.validate.message.MessageDefinition;
import ch.admin.smclient.model.validate.participant.Participant;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Repository;

@Repository
public class FileRepository {
    public Optional<Answer> getAnswer(String sedexId, String type, String subtype) { throw new UnsupportedOperationException("TODO"); }
    public String getDefaultLocale(String sedexId) { throw new UnsupportedOperationException("TODO"); }
    public long getJMSDeliveryDelayInMillis() { throw new UnsupportedOperationException("TODO"); }
    public String getMonitoringMessageTypes() { throw new UnsupportedOperationException("TODO"); }
    public String getMonitoringMessageSubtypes() { throw new UnsupportedOperationException("TODO"); }
    public Path getMonitoringTemplate(String sedexId, String type, String answerSubtype) { throw new UnsupportedOperationException("TODO"); }
    public MessageDefinition getRedirectedMessageDefinition(String sedexId, String type, String subtype) { throw new UnsupportedOperationException("TODO"); }
    public List<Participant> getParticipants(String sedexId, String type, String subtype) { throw new UnsupportedOperationException("TODO"); }
    public boolean isShouldWaitForEnvelope(String sedexId) { throw new UnsupportedOperationException("TODO"); }
}
