/*
 * Checks that the shared Spring context starts: the process engine is available, the domains
 * smclient and monitoring are found, and the embedded broker applies its address settings.
 */
package ch.admin.smclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import ch.admin.smclient.service.DomainRepository;

import org.apache.activemq.artemis.core.server.embedded.EmbeddedActiveMQ;
import org.apache.activemq.artemis.core.settings.impl.AddressSettings;
import org.junit.jupiter.api.Test;
import org.operaton.bpm.engine.ProcessEngine;
import org.springframework.beans.factory.annotation.Autowired;

class ApplicationContextTest extends SmClientTestBase {

    @Autowired
    private ProcessEngine processEngine;
    @Autowired
    private DomainRepository domainRepository;
    @Autowired
    private EmbeddedActiveMQ broker;

    @Test
    void startsWithEngineDatabaseAndBroker() {
        assertNotNull(processEngine.getRepositoryService());
        assertNotNull(domainRepository.findByName("smclient"));
        assertNotNull(domainRepository.findByName("monitoring"));

        // getMatch returns the settings that apply to this address after wildcard matching, so
        // this checks the dead letter address and a 1000 ms redelivery delay.
        AddressSettings settings = broker.getActiveMQServer().getAddressSettingsRepository().getMatch("/jms/queue/validation");
        assertEquals("DLQ", settings.getDeadLetterAddress().toString());
        assertEquals(1000, settings.getRedeliveryDelay());
    }
}
