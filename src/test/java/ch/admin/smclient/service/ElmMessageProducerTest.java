package ch.admin.smclient.service;

import static ch.admin.smclient.service.TestMessages.zip;
import static org.assertj.core.api.Assertions.assertThat;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.repository.FileRepository;

import java.io.File;
import java.nio.file.Files;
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
    void readsMunicipalityFromEntryName() {
        assertThat(ElmMessageProducer.getMunicipalityId("QST_261_2026-01.xml")).isEqualTo("261");
        assertThat(ElmMessageProducer.getMunicipalityId("dir/BFS_351_x.pdf")).isEqualTo("351");
        assertThat(ElmMessageProducer.getMunicipalityId("Envelope.xml")).isEmpty();
        assertThat(ElmMessageProducer.getMunicipalityId("QST_report.xml")).isEmpty();
    }

    @Test
    void parsesOneMessageToTheFirstParticipantThatIsNoMandant() throws Exception {
        FileRepository fileRepository = TestMessages.repository(tmp);
        // the ELM definition gets a participant that is none of the home's mandants
        Path config = fileRepository.getHome().toPath().resolve("smclient.xml");
        Files.writeString(config, Files.readString(config).replace("<participant sedexId=\"T1-000003-1\"/>",
                "<participant sedexId=\"T1-000003-1\"/><participant sedexId=\"T1-000004-1\"/>"));
        ElmMessageProducer producer = new ElmMessageProducer(new FileRepository(fileRepository.getHome()));
        File data = zip(tmp.resolve("data_7_QST_261_2026-01.zip").toFile(),
                "Envelope.xml", "<envelope/>", "QST_261_2026-01.xml", "<salaries/>");

        Map<String, Message> messages = producer.parseMessageToSend(data);

        Message message = messages.get("T1-000004-1");
        assertThat(messages).hasSize(1);
        assertThat(message.getMessageType()).isEqualTo("elm");
        assertThat(message.getSubMessageType()).isEqualTo("qst");
        assertThat(message.getMessageId()).isNotBlank();
        assertThat(message.getParsedDocument().getRootElement().getName()).isEqualTo("salaries");
        assertThat(message.getMessageLocation()).isEqualTo(data.getAbsoluteFile());
    }
}
