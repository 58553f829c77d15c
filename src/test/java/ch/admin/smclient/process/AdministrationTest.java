/*
 * Exercises administration operations against the running service: cancelling a send process that
 * waits for its receipt, deleting old messages of one mandant, moving failed queue messages
 * through the DLQ, and rolling a received message back into the adapter inbox. Each test builds
 * its own data through the inherited helpers (zip, folder, adapter, sample, awaitFile, await) and
 * uses its own message ids. The queue test stops every JMS listener while it inspects the queues
 * and restarts them in a finally block, so the following tests find them running again.
 */
package ch.admin.smclient.process;

import static org.assertj.core.api.Assertions.assertThat;

import ch.admin.smclient.SmClientTestBase;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.process.basic.Constants;
import ch.admin.smclient.process.basic.ProcessBroker;
import ch.admin.smclient.process.queue.DLQMonitor;
import ch.admin.smclient.process.queue.QueueMonitor;
import ch.admin.smclient.process.queue.StringMessage;
import ch.admin.smclient.process.util.MessageRollback;
import ch.admin.smclient.service.MessageHandler;
import ch.admin.smclient.service.MessageRepository;
import ch.admin.smclient.service.ProcessMappingRepository;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.operaton.bpm.engine.RuntimeService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.config.JmsListenerEndpointRegistry;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.listener.DefaultMessageListenerContainer;

/**
 * The administration calls on the running service's data.
 */
class AdministrationTest extends SmClientTestBase {

    @Autowired
    private ProcessBroker processBroker;
    @Autowired
    private ProcessMappingRepository processMappingRepository;
    @Autowired
    private RuntimeService runtimeService;
    @Autowired
    private MessageCleaner messageCleaner;
    @Autowired
    private MessageRepository messageRepository;
    @Autowired
    private DLQMonitor dlqMonitor;
    @Autowired
    private QueueMonitor queueMonitor;
    @Autowired
    private JmsTemplate jmsTemplate;
    @Autowired
    private JmsListenerEndpointRegistry listeners;
    @Autowired
    private MessageRollback messageRollback;
    @Autowired
    private MessageHandler messageHandler;

    @Test
    void cancelRemovesTheWaitingInstanceAndItsMapping() throws Exception {
        // Dropping the zip into A's ech outbox starts a send process; waiting first for the data
        // file in the adapter outbox and then for the receiptArrived subscription makes sure the
        // instance exists and is parked before it is cancelled.
        zip(new File(folder(A, ECH, "outbox"), "cancel.zip"), "message.xml", sample("admin-cancel", A, B));
        awaitFile(adapter(A, "outbox"), "admin-cancel");
        // The mapping row links the message id to the engine's process instance id; get(0) relies
        // on the mapping having been written by the time the adapter file appeared.
        String processId = processMappingRepository.findByMessageIds(List.of("admin-cancel")).get(0).getBpmnProcessId();
        await("the send process waiting for its receipt", () -> runtimeService.createExecutionQuery().processInstanceId(processId)
                .messageEventSubscriptionName("receiptArrived").count() == 1);

        // The cancel is addressed by message id, mandant and process definition key; the
        // assertions below expect both the engine instance and its mapping row to be gone
        // afterwards.
        processBroker.cancelProcess("admin-cancel", A, "ech0058v4-send");

        assertThat(runtimeService.createProcessInstanceQuery().processInstanceId(processId).count()).isZero();
        assertThat(processMappingRepository.findByMessageIds(List.of("admin-cancel"))).isEmpty();
    }

    @Test
    void cleanupRemovesWhatLiesUpToTheDateOfThatMandantOnly() {
        // Only mandant and lastChange matter here: clean-old (1_600_000_000_000L) lies before the
        // cutoff 1_700_000_000_000L and clean-new lies after it, while clean-other is old but
        // belongs to B, so cleanup for A must delete exactly one row.
        Date old = new Date(1_600_000_000_000L);
        persist("clean-old", A, old);
        persist("clean-new", A, new Date());
        persist("clean-other", B, old);

        assertThat(messageCleaner.cleanup(new Date(1_700_000_000_000L), A)).isEqualTo(1);

        assertThat(messageRepository.findByMessageId("clean-old")).isNull();
        assertThat(messageRepository.findByMessageId("clean-new")).isNotNull();
        assertThat(messageRepository.findByMessageId("clean-other")).isNotNull();
    }

    @Test
    void failingQueueMessagesEndOnTheDlqWhereTheyAreRequeuedOrDropped() throws Exception {
        // The ids name no existing process instance, and the test expects handling of both
        // messages to fail so that both end on the DLQ.
        for (String id : List.of("none-1", "none-2")) {
            jmsTemplate.convertAndSend(Constants.QUEUE_VALIDATION_NAME, StringMessage.builder().id(id).messageId(id)
                    .processInstanceId(id).callbackMessage("validationFinished").build());
        }
        await("both messages on the DLQ", () -> dlqSize() == 2);
        // collectContentAsJson returns one JSON string per DLQ message, and at least one of them
        // must carry the id none-1.
        assertThat(dlqMonitor.collectContentAsJson()).anyMatch(json -> json.contains("none-1"));

        // With no active consumers, a requeued message stays on its queue, where its size can be
        // read, instead of being consumed and failing again.
        listeners.stop();
        await("the listeners stopped", () -> listeners.getListenerContainers().stream()
                .allMatch(container -> ((DefaultMessageListenerContainer) container).getActiveConsumerCount() == 0));
        try {
            assertThat(dlqMonitor.requeueFirst()).isTrue();
            JsonNode stats = new ObjectMapper().readTree(queueMonitor.collectStatsAsJson());
            assertThat(stats).hasSize(5);
            // After requeueFirst, two of the five queues hold one message each: the requeued one
            // and the one still on the DLQ. The order of the sizes is the order in which
            // collectStatsAsJson lists the queues.
            assertThat(stats.findValues("size")).extracting(JsonNode::asInt).containsExactly(1, 0, 0, 0, 1);
            assertThat(dlqMonitor.dropFirst()).isTrue();
            assertThat(dlqMonitor.hasMessages()).isFalse();
            // Takes the requeued message off the validation queue so that it is not consumed once
            // the listeners start again.
            jmsTemplate.receive(Constants.QUEUE_VALIDATION_NAME);

            // a message that names no original queue stays on the DLQ
            jmsTemplate.convertAndSend("DLQ", StringMessage.builder().id("none-3").build());
            // The lookup by JMS message id and requeueFirst both report false for this message,
            // and dropFirst then removes it, leaving the DLQ empty.
            assertThat(dlqMonitor.requeueMessage(dlqMonitor.collectDlqMessages().get(0).getJMSMessageID())).isFalse();
            assertThat(dlqMonitor.requeueFirst()).isFalse();
            assertThat(dlqMonitor.dropFirst()).isTrue();
        } finally {
            // Runs even when an assertion fails, because the other tests rely on the listeners
            // consuming.
            listeners.start();
        }
    }

    @Test
    void rolledBackReceivedMessageIsTakenUpAgainFromTheAdapterInbox() throws Exception {
        // The temporary directory holds nothing but the data file; the test later expects the
        // rollback to have removed the whole directory.
        File tmpDir = Files.createTempDirectory("ech0058v4-receive").toFile();
        File data = zip(new File(tmpDir, "data_rollback.zip"), "message.xml", sample("admin-rollback", A, B));
        Message message = messageHandler.parseReceivedMessage(data, "ech0058v4-receive");
        // B is the recipient of the sample, so the message is rolled back as B's received message.
        message.setMandant(new Mandant(B));

        // The data file is moved first and the envelope is recreated afterwards; the result must
        // carry a file name starting with retry_admin-rollback and be picked up again into B's ech
        // inbox.
        messageRollback.moveToAdapterInbox(message, "ech0058v4-receive", adapter(B, "inbox"));
        messageRollback.recreateEnvelope(message, "ech0058v4-receive");

        assertThat(tmpDir).doesNotExist();
        assertThat(message.getFileName()).startsWith("retry_admin-rollback");
        awaitFile(folder(B, ECH, "inbox"), "retry_admin-rollback");
    }

    /**
     * Wraps the checked exception in an AssertionError so that the size can be read inside an
     * await condition.
     */
    private int dlqSize() {
        try {
            return dlqMonitor.collectDlqMessages().size();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Persists a minimal Message with only the id, mandant and lastChange set, which is all the
     * cleanup test needs.
     */
    private void persist(String messageId, String sedexId, Date lastChange) {
        Message message = new Message();
        message.setMessageId(messageId);
        message.setMandant(new Mandant(sedexId));
        message.setLastChange(lastChange);
        messageRepository.persist(message);
    }
}
