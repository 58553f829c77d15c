/*
 * Turns an incoming StringMessage into a BPMN message event on the process engine. onMessage
 * queries for executions subscribed to the message's callback name within its process instance.
 * When a recipientId is present, it narrows the query by the recipient correlation variable.
 * messageEventReceived then requires one matching execution before signalling the RuntimeService.
 * Every failure leaves onMessage as a RuntimeException, so the JMS listener sees the error; the
 * log note says the message is then redelivered after the redelivery delay.
 */
package ch.admin.smclient.process.queue;

import ch.admin.smclient.process.queue.exception.SMClientJMSException;
import ch.admin.smclient.process.util.BpmnMessages;
import ch.admin.smclient.util.DebugUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.operaton.bpm.engine.RuntimeService;
import org.operaton.bpm.engine.runtime.Execution;
import org.operaton.bpm.engine.runtime.ExecutionQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractQueueReceiver {

    private static final Logger log = LoggerFactory.getLogger(AbstractQueueReceiver.class);

    public static final String BEAN_NAME_CUSTOMJMSCONTAINERFACTORY = "customJmsComtainerFactory";
    private static final String REDELIVERY_INFO = "This JMS message will be redelivered by the Server after the redelivery-delay";

    @Autowired
    protected RuntimeService runtimeService;


    public void onMessage(StringMessage message) {
        try {
            String messageName = getMessageName(message);
            String processInstanceId = message.getProcessInstanceId();
            log.info("Query the runtimeService for messageName: {}, process instance id: {}", messageName, processInstanceId);
            ExecutionQuery executionQuery = runtimeService.createExecutionQuery()
                    .messageEventSubscriptionName(messageName)
                    .processInstanceId(processInstanceId);

            // A blank or null recipientId adds no filter, so every execution of the instance
            // waiting on this message matches. Without the filter, two waiting recipients in one
            // instance would give two matches.
            if (StringUtils.isNotBlank(message.getRecipientId())) {
                // The correlation variable name comes from the BpmnMessages entry whose name
                // equals the callback message.
                String correlationVariableName = getCorrelationRecipientVariableName(messageName);
                log.info("The recipientId is provided: {}, add to executionQuery with correlationVariableName: {}", message.getRecipientId(), correlationVariableName);
                executionQuery.processVariableValueEquals(correlationVariableName, message.getRecipientId());
            }

            log.info("Call messageEventReceived with prepared executionQuery.");
            messageEventReceived(processInstanceId, messageName, executionQuery);
        } catch (SMClientJMSException | RuntimeException e) {
            log.warn("Receive message failed. " + REDELIVERY_INFO, e);
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new RuntimeException(e);
        }
    }

    private String getCorrelationRecipientVariableName(String messageName) {
        return BpmnMessages.valueOfName(messageName).getCorrelationVarName();
    }

    private void messageEventReceived(String processInstanceId, String messageName, final ExecutionQuery executionQuery) throws SMClientJMSException {

        // list() serves only to log every candidate. The decision below uses singleResult, which
        // runs the query again; if more than one execution matches, singleResult throws, and
        // onMessage rethrows that as a RuntimeException.
        List<Execution> executions = executionQuery.list();
        if (!executions.isEmpty()) {
            for (Execution execution : executions) {
                log.info("Current execution found in database for messageName: {}, processInstanceId: {}, execution: {}",
                        messageName, processInstanceId, execution);
            }
        } else {
            log.info("No executions found in database for messageName: {}, processInstanceId: {}",
                    messageName, processInstanceId);
        }

        Execution execution = executionQuery.singleResult();

        // No match is treated as a timing issue, because the subscription may not be committed
        // yet. The checked exception makes the message fail so it can be retried rather than
        // dropped.
        if (execution == null) {
            log.info("No execution found in database for messageName: {}, processInstanceId: {}",
                    messageName, processInstanceId);
            throw new SMClientJMSException(String.format("BPMN EventSubscription '%1$s' for processInstance '%2$s' not found in the database. %nProbably the transaction is not completely committed.%n" + REDELIVERY_INFO,
                    messageName, processInstanceId));
        }

        String executionId = execution.getId();
        log.info("Notify the runtimeService, messageName: {}, executionId: {}",
                messageName, executionId);
        // The transaction status is printed before and after the signal, to trace how the engine
        // call relates to the surrounding transaction.
        DebugUtils.printTrxStatus(log, "Before");
        runtimeService.messageEventReceived(messageName, executionId);
        DebugUtils.printTrxStatus(log, "After");

    }

    private String getMessageName(StringMessage message) {
        return message.getCallbackMessage();
    }


}
