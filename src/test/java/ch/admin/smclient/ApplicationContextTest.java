package ch.admin.smclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import ch.admin.smclient.process.queue.StringMessage;
import ch.admin.smclient.service.DomainRepository;

import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.apache.activemq.artemis.core.settings.impl.AddressSettings;
import org.junit.jupiter.api.Test;
import org.operaton.bpm.engine.ProcessEngine;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.core.JmsTemplate;

class ApplicationContextTest extends SmClientTestBase {

    @Autowired
    private ProcessEngine processEngine;
    @Autowired
    private DomainRepository domainRepository;
    @Autowired
    private JmsTemplate jmsTemplate;
    @Autowired
    private EmbeddedActiveMQ broker;

    @Test
    void startsWithEngineDatabaseAndBroker() {
        assertNotNull(processEngine.getRepositoryService());
        assertNotNull(domainRepository.findByName("smclient"));
        assertNotNull(domainRepository.findByName("monitoring"));

        AddressSettings settings = broker.getActiveMQServer().getAddressSettingsRepository().getMatch("/jms/queue/validation");
        assertEquals("DLQ", settings.getDeadLetterAddress().toString());
        assertEquals(1000, settings.getRedeliveryDelay());
    }

    @Test
    void stringMessagesTravelAsTheirJson() {
        StringMessage sent = StringMessage.builder().id("1").messageId("m-1").recipientId("r").processInstanceId("p")
                .callbackMessage("c").build();
        jmsTemplate.convertAndSend("test-queue", sent);
        StringMessage received = (StringMessage) jmsTemplate.receiveAndConvert("test-queue");
        assertEquals(sent.toString(), received.toString());
    }
}
