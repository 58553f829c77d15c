package ch.admin.smclient.service.monitoring;

import ch.admin.smclient.service.MessageProcessConfiguration;

import org.springframework.stereotype.Component;

/**
 * The monitoring timer durations (ISO-8601) of a mandant, PT1H for the sedex receipt and PT24H for
 * the answer unless the mandant sets them.
 */
@Component
public class MonitoringConfig {

    private final MessageProcessConfiguration messageProcessConfiguration;

    public MonitoringConfig(MessageProcessConfiguration messageProcessConfiguration) {
        this.messageProcessConfiguration = messageProcessConfiguration;
    }

    public String getSedexTimeout(String sedexId) {
        return messageProcessConfiguration.getMandant(sedexId).getString("[@sedexTimeout]", "PT1H");
    }

    public String getAnswerTimeout(String sedexId) {
        return messageProcessConfiguration.getMandant(sedexId).getString("[@answerTimeout]", "PT24H");
    }
}
