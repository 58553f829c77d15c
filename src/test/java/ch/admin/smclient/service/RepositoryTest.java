/*
 * Runs the repositories against the test database provided by the shared Spring test base. Each
 * test builds its own sedex ids from random UUIDs so that rows from other tests or sample data
 * don't interfere. The first test goes through a message's whole life: persist with an audit and a
 * grouped audit, update, look it up, change the audit state, delete. The second saves two process
 * mappings and filters them by date and id. The third reads a monitoring user that comes with the
 * sample data.
 */
package ch.admin.smclient.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.admin.smclient.SmClientTestBase;
import ch.admin.smclient.model.Audit;
import ch.admin.smclient.model.GroupedMessageAudit;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Message.MessageState;
import ch.admin.smclient.model.MessageIdentifier;
import ch.admin.smclient.model.ProcessMapping;
import ch.admin.smclient.monitoring.model.MonitoringUser;
import ch.admin.smclient.service.monitoring.MonitoringUserRepository;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

class RepositoryTest extends SmClientTestBase {

    /**
     * One day in milliseconds; the long literal keeps the multiplication from overflowing int.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Autowired
    private MessageRepository messageRepository;
    @Autowired
    private ProcessMappingRepository mappingRepository;
    @Autowired
    private MonitoringUserRepository userRepository;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void messagesArePersistedUpdatedAndDeletedWithTheirAudits() {
        String sedexId = UUID.randomUUID().toString();
        // The last change lies ten days back, putting the message well before "now" for any date
        // filter.
        Message old = message(sedexId, new Date(System.currentTimeMillis() - 10 * DAY));
        Audit audit = new Audit(old);
        // Persisting with an audit assigns ids to both, which later checks and the grouped audit
        // rely on.
        messageRepository.persist(old, audit);
        assertNotNull(old.getId());
        assertNotNull(audit.getId());
        messageRepository.persist(new GroupedMessageAudit(old, "internal-1"));

        old.setSubject("changed");
        // A second persist on the same instance updates the row, as the changed subject read back
        // by id shows.
        messageRepository.persist(old);
        Message found = messageRepository.findById(old.getId());
        assertEquals("changed", found.getSubject());
        assertEquals(sedexId, found.getMandant().getSedexId());
        assertEquals(MessageState.DELIVERED, found.getMessageState());
        assertEquals(old.getId(), messageRepository.findByMessageId(old.getMessageId()).getId());

        messageRepository.updateAudit(old, MessageState.FAILED, "f.zip", "broken");
        // updateAudit changes the stored state column, read here directly through JDBC as the enum
        // name "FAILED".
        assertEquals("FAILED", jdbcTemplate.queryForObject("select state from audit where id = ?", String.class, audit.getId()));

        // Deleting by message id and sedex id also removes the grouped audit rows that point at
        // the message, so their count drops to 0.
        messageRepository.delete(old.getMessageId(), sedexId);
        assertNull(messageRepository.findById(old.getId()));
        assertEquals(0, jdbcTemplate.queryForObject("select count(*) from grouped_message_audit where message_ref = ?", Integer.class, old.getId()));
    }

    @Test
    void processMappingsAreFoundAndRemoved() {
        String sedexId = UUID.randomUUID().toString();
        String sendId = UUID.randomUUID().toString();
        String receiveId = UUID.randomUUID().toString();
        String bpmnProcessId = UUID.randomUUID().toString();
        // The send mapping is built with the process id string, the receive mapping with a numeric
        // 5L.
        mappingRepository.save(new ProcessMapping(new MessageIdentifier(sendId, sedexId, "ech0058v4-send"), bpmnProcessId));
        ProcessMapping receive = new ProcessMapping(new MessageIdentifier(receiveId, sedexId, "ech0058v4-receive"), 5L);
        mappingRepository.save(receive);

        // A limit one second ahead includes both mappings just saved; a limit one day back
        // includes neither.
        assertEquals(2, mappingRepository.findByMessageUntilDate(new Date(System.currentTimeMillis() + 1000), sedexId).size());
        assertTrue(mappingRepository.findByMessageUntilDate(new Date(System.currentTimeMillis() - DAY), sedexId).isEmpty());

        // After removal the receive mapping can no longer be found by its message id.
        mappingRepository.remove(receive);
        assertTrue(mappingRepository.findByMessageIds(List.of(receiveId)).isEmpty());
    }

    @Test
    void sskUserComesWithItsOrganisationEmail() {
        // T1-000012-1 is a user from the sample data whose organisation carries the expected
        // e-mail.
        MonitoringUser sskUser = userRepository.findByLogicSedexId("T1-000012-1");
        assertEquals("ssk@example.org", sskUser.getOrganization().getEmail());
    }

    /**
     * Builds a delivered type 1001 message from T1-000001-1 to T1-000002-1 with a fresh random
     * message id, under the given mandant.
     */
    private static Message message(String sedexId, Date lastChange) {
        Message message = new Message();
        message.setMessageId(UUID.randomUUID().toString());
        message.setMandant(new Mandant(sedexId));
        message.setSenderId("T1-000001-1");
        message.setRecipientId("T1-000002-1");
        message.setMessageType("1001");
        message.setFolder("/tmp");
        message.setFileName("data_1.zip");
        message.setMessageState(MessageState.DELIVERED);
        message.setLastChange(lastChange);
        return message;
    }
}
