/*
 * Checks the configuration lookups on a fresh copy of the sample home, which
 * TestMessages.repository places in a JUnit temporary directory. DirectoryRepository supplies
 * folders, limits and timeouts, falling back to defaults; FileRepository supplies answers,
 * templates, redirects and participants; MessageProcessConfiguration supplies script settings; and
 * RuleAccessor matches rules by type and subtype. DomainRepository is a mock that resolves only
 * the name ech0058v4.
 */
package ch.admin.smclient.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.rules.Usecase;
import ch.admin.smclient.model.validate.message.Answer;
import ch.admin.smclient.model.validate.message.MessageDefinition;
import ch.admin.smclient.model.validate.participant.Participant;
import ch.admin.smclient.service.monitoring.MonitoringConfig;
import ch.admin.smclient.service.repository.DirectoryRepository;
import ch.admin.smclient.service.repository.FileRepository;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The lookups in smclient.xml, on a copy of the sample home.
 */
class ConfigurationLookupTest {

    /**
     * Domains are built in memory with fixed ids, so no database is needed.
     */
    private static final Domain ECH = new Domain(1L, "ech0058v4");
    private static final Domain ELM = new Domain(2L, "elm");

    @TempDir
    Path tmp;
    File home;
    FileRepository fileRepository;
    MessageProcessConfiguration processConfiguration;
    DirectoryRepository directoryRepository;

    @BeforeEach
    void setUp() throws Exception {
        // setUp runs before each test on a new temporary directory, so folders created by one test
        // do not carry over.
        fileRepository = TestMessages.repository(tmp);
        home = fileRepository.getHome();
        processConfiguration = new MessageProcessConfiguration(fileRepository);
        DomainRepository domainRepository = mock(DomainRepository.class);
        // Only this name is stubbed; Mockito returns null for any other name.
        when(domainRepository.findByName("ech0058v4")).thenReturn(ECH);
        directoryRepository = new DirectoryRepository(fileRepository, processConfiguration, domainRepository);
    }

    @Test
    void foldersAndLimitsFallBackToDefaults() {
        // The adapter inbox of T1-000001-1 lies under adapter/ in the home, and the test expects
        // the folder to exist after the lookup.
        assertThat(directoryRepository.getAdapterInbox("T1-000001-1", ECH))
                .isEqualTo(new File(home, "adapter/T1-000001-1/inbox")).isDirectory();
        assertThat(directoryRepository.getSmclientOutbox("T1-000001-1", ECH))
                .isEqualTo(new File(home, "T1-000001-1/ech0058v4/outbox")).isDirectory();
        // Without a domain argument, the failed folder still resolves under ech0058v4.
        assertThat(directoryRepository.getSmclientFailed("T1-000001-1"))
                .isEqualTo(new File(home, "T1-000001-1/ech0058v4/failed"));
        // a domain the mandant does not configure: default folders and limits
        assertThat(directoryRepository.getAdapterInbox("T1-000009-1", ECH))
                .isEqualTo(new File(home, "T1-000009-1/ech0058v4/adapterInbox"));

        // The boolean argument selects the second set of limits: 100 against 20 messages, and
        // 1000000 against 200000 for the size.
        assertThat(directoryRepository.getMaxNumMsg("T1-000001-1", false, ECH)).isEqualTo(100);
        assertThat(directoryRepository.getMaxNumMsg("T1-000001-1", true, ECH)).isEqualTo(20);
        assertThat(directoryRepository.getMaxSize("T1-000001-1", false, ECH)).isEqualTo(1000000);
        assertThat(directoryRepository.getMaxSize("T1-000001-1", true, ECH)).isEqualTo(200000);
        assertThat(directoryRepository.getShouldSedexReceiptBeAdded("T1-000001-1", ECH)).isTrue();
        assertThat(directoryRepository.getShouldSedexReceiptBeAdded("T1-000003-1", ELM)).isFalse();
        // Timeouts come back as strings: "2" for the elm mandant and "30" for T1-000001-1 in
        // ech0058v4.
        assertThat(directoryRepository.getElmTimeoutDuration("T1-000003-1", ELM)).isEqualTo("2");
        assertThat(directoryRepository.getElmTimeoutDuration("T1-000001-1", ECH)).isEqualTo("30");

        MonitoringConfig monitoringConfig = new MonitoringConfig(fileRepository);
        // MonitoringConfig gives ISO-8601 durations, one hour for the sedex timeout and 24 hours
        // for the answer.
        assertThat(monitoringConfig.getSedexTimeout("T1-000001-1")).isEqualTo("PT1H");
        assertThat(monitoringConfig.getAnswerTimeout("T1-000001-1")).isEqualTo("PT24H");
    }

    @Test
    void repositoryAndScriptLookups() {
        // A type 2001 message with subtype 000101 has the answer subtype 000102, while type 1001
        // has none; the template lookup resolves to a path under repository/ in the home.
        assertThat(fileRepository.getAnswer("T1-000011-1", "2001", "000101")).contains(new Answer("000102"));
        assertThat(fileRepository.getAnswer("T1-000011-1", "1001", "000101")).isEmpty();
        assertThat(fileRepository.getMonitoringTemplate("T1-000011-1", "2001", "000102"))
                .isEqualTo(home.toPath().resolve("repository/monitoring-answer.vm"));
        // The elm/qst pair is redirected to type 3001, subtype 000101, whose participants are 261
        // and 351 in this order; an unknown type gives an empty list.
        assertThat(fileRepository.getRedirectedMessageDefinition("T1-000003-1", "elm", "qst")).isEqualTo(new MessageDefinition("3001", "000101"));
        assertThat(fileRepository.getRedirectedMessageDefinition("T1-000003-1", "1001", "000101")).isNull();
        assertThat(fileRepository.getParticipants("T1-000003-1", "3001", "000101"))
                .containsExactly(new Participant("T1-000261-1", "261"), new Participant("T1-000351-1", "351"));
        assertThat(fileRepository.getParticipants("T1-000003-1", "9999", "000101")).isEmpty();

        // T1-000003-1 has no ech0058v4 configuration, so null comes back.
        assertThat(processConfiguration.getConfiguration("T1-000003-1", ECH)).isNull();
        var domain = processConfiguration.getConfiguration("T1-000001-1", ECH);
        // Only the receive process of T1-000001-1 has a script for 1001/000101, and its command
        // attribute reads scripts/record.sh; the send process has none.
        assertThat(processConfiguration.getScriptConfiguration(domain, "1001", "000101", "ech0058v4-receive").getString("[@command]"))
                .isEqualTo("scripts/record.sh");
        assertThat(processConfiguration.getScriptConfiguration(domain, "1001", "000101", "ech0058v4-send")).isNull();
    }

    @Test
    void rulesMatchTypeAndSubtypeWithWildcards() {
        RuleAccessor ruleAccessor = new RuleAccessor(fileRepository);
        // findRule matches on the message's mandant, type and subtype together with the use case:
        // 1001/000101 received gives the rule with folder inbox and both PDF and CSV generation,
        // while FAILED and type 2001 give null.
        Message sample = message("T1-000002-1", "1001", "000101");
        assertThat(ruleAccessor.findRule(sample, Usecase.RECEIVED).getString("[@folder]")).isEqualTo("inbox");
        assertThat(ruleAccessor.doesPDFGenerationRuleExist(sample, Usecase.RECEIVED)).isTrue();
        assertThat(ruleAccessor.doesCSVGenerationRuleExist(sample, Usecase.RECEIVED)).isTrue();
        assertThat(ruleAccessor.findRule(sample, Usecase.FAILED)).isNull();
        assertThat(ruleAccessor.findRule(message("T1-000002-1", "2001", "000101"), Usecase.RECEIVED)).isNull();

        // A type 3001 message for the municipality has a received rule, but no PDF generation.
        Message elm = message("T1-000261-1", "3001", "000101");
        assertThat(ruleAccessor.findRule(elm, Usecase.RECEIVED)).isNotNull();
        assertThat(ruleAccessor.doesPDFGenerationRuleExist(elm, Usecase.RECEIVED)).isFalse();
    }

    /**
     * Builds a Message with only mandant, type and subtype set.
     */
    private static Message message(String sedexId, String type, String subtype) {
        Message message = new Message();
        message.setMandant(new Mandant(sedexId));
        message.setMessageType(type);
        message.setSubMessageType(subtype);
        return message;
    }
}
