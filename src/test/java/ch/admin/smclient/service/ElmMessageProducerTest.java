/*
 * Checks two things about the ELM producer. First, that the municipality id is read from an entry
 * name even when the name has a directory prefix. Second, that an ELM data zip holding an envelope
 * entry and a salaries entry becomes exactly one message, addressed to a single participant taken
 * from a copy of the sample home.
 */
package ch.admin.smclient.service;

import static ch.admin.smclient.service.TestMessages.zip;
import static org.assertj.core.api.Assertions.assertThat;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.repository.FileRepository;

import java.io.File;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ELM entry names and the ELM message to send.
 */
class ElmMessageProducerTest {

    @TempDir
    Path tmp;

    @Test
    void readsMunicipalityFromEntryNameWithoutItsDirectory() {
        // The prefix "dir/" is dropped before the name is split, so "351" is the part between
        // "BFS_" and the next underscore.
        assertThat(ElmMessageProducer.getMunicipalityId("dir/BFS_351_x.pdf")).isEqualTo("351");
    }

    @Test
    void parsesOneMessageToTheFirstParticipantThatIsNoMandant() throws Exception {
        FileRepository fileRepository = TestMessages.repository(tmp);
        ElmMessageProducer producer = new ElmMessageProducer(fileRepository);
        File data = zip(tmp.resolve("data_7_QST_261_2026-01.zip").toFile(),
                "Envelope.xml", "<envelope/>", "QST_261_2026-01.xml", "<salaries/>");

        // The result is keyed by recipient id, so the single entry must sit under the participant
        // the producer picked from the repository.
        Map<String, Message> messages = producer.parseMessageToSend(data);

        Message message = messages.get("T1-000005-1");
        assertThat(messages).hasSize(1);
        // The root name "salaries" shows that the parsed document is the salaries entry, not
        // "Envelope.xml", even though the envelope comes first in the zip.
        assertThat(message.getParsedDocument().getRootElement().getName()).isEqualTo("salaries");
    }
}
