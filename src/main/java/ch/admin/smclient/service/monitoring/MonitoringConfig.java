package ch.admin.smclient.service.monitoring;

import ch.admin.smclient.service.repository.FileRepository;

import org.springframework.stereotype.Component;

/**
 * The monitoring timer durations (ISO-8601) of a mandant, PT1H for the sedex receipt and PT24H for
 * the answer unless the mandant sets them.
 */
@Component
public class MonitoringConfig {

    private final FileRepository fileRepository;

    public MonitoringConfig(FileRepository fileRepository) {
        this.fileRepository = fileRepository;
    }

    public String getSedexTimeout(String sedexId) {
        return fileRepository.getMandant(sedexId).getString("[@sedexTimeout]", "PT1H");
    }

    public String getAnswerTimeout(String sedexId) {
        return fileRepository.getMandant(sedexId).getString("[@answerTimeout]", "PT24H");
    }
}
