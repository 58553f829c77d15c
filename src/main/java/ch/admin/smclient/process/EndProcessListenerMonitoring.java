/*
 * Starts the monitoring answer process when a process ends with a message whose type and subtype
 * are both configured as monitoring values. The answer subtype is looked up in the file repository
 * for the recipient and message types. If that lookup fails or finds nothing, the error is logged
 * and no answer process is started. The new instance swaps sender and recipient, references the
 * original message id, gets a freshly generated message id and the same ProcessState object. If it
 * is still running after the start call, it is registered with the process broker under the new
 * message id and its processState variable is stored again.
 */
package ch.admin.smclient.process;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.validate.message.Answer;
import ch.admin.smclient.process.basic.ProcessBroker;
import ch.admin.smclient.process.basic.ProcessState;
import ch.admin.smclient.process.basic.SmclientExecution;
import ch.admin.smclient.service.DomainParameters;
import ch.admin.smclient.service.repository.FileRepository;
import ch.admin.smclient.util.IdGenerator;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.operaton.bpm.engine.ProcessEngines;
import org.operaton.bpm.engine.RuntimeService;
import org.operaton.bpm.engine.delegate.DelegateExecution;
import org.operaton.bpm.engine.runtime.ProcessInstance;
import org.operaton.bpm.engine.runtime.ProcessInstantiationBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component("endProcessListenerMonitoring")
public class EndProcessListenerMonitoring {

    private static final Logger log = LoggerFactory.getLogger(EndProcessListenerMonitoring.class);

    @Autowired
    private FileRepository fileRepository;

    @Autowired
    private ProcessBroker processBroker;

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Resolved once, when the class is loaded, from the monitoring domain's receive process name.
     */
    private static final String ANSWER_MONITORING_PROCESS_NAME =
        DomainParameters.MONITORING.getReceiveProcessName();


    /**
     * Listener for the end of a process. Starts the monitoring answer process for monitoring messages.
     * @param execution the BPMN execution
     */
    public void onEndProcess(final DelegateExecution execution) {
        // Asks the context for an SmclientExecution built around this engine execution.
        SmclientExecution smce = applicationContext.getBean(SmclientExecution.class, execution);
        Message message = smce.getMessage();

        if(isMonitoringMessage(message)) {
            RuntimeService runtimeService = ProcessEngines.getDefaultProcessEngine().getRuntimeService();
            ProcessInstantiationBuilder processInstantiationBuilder = runtimeService.createProcessInstanceByKey(ANSWER_MONITORING_PROCESS_NAME);
            String answerMessageId = IdGenerator.generateId();
            // The recipient of the finished message is the party that answers, so its id is used
            // both for the answer lookup and as the new instance's business key.
            String sedexId = message.getRecipientId();
            Answer answer;
            try {
                // orElseThrow turns an empty lookup result into the same logged early return as a
                // lookup error.
                answer = fileRepository.getAnswer(sedexId, message.getMessageType(), message.getSubMessageType()).orElseThrow(Exception::new);
            } catch (Exception e) {
                log.error("Error while getting answer for sedexId '{}' and type '{}-{}'. Please make sure you have installed the latest smc repository",
                        sedexId, message.getMessageType(), message.getSubMessageType(), e);
                return;
            }
            ProcessState state = smce.getProcessState();
            // The original sender becomes the recipient and the mandant's sedex id becomes the
            // sender. executeWithVariablesInReturn runs the instance until it waits or ends, so it
            // may already be finished when this returns.
            ProcessInstance processInstance = processInstantiationBuilder.businessKey(sedexId)
                    .setVariable("recipientId", message.getSenderId())
                    .setVariable("referenceMessageId", message.getMessageId())
                    .setVariable("senderId", message.getMandant().getSedexId())
                    .setVariable("messageId", answerMessageId)
                    .setVariable("messageType", message.getMessageType())
                    .setVariable("answerSubType", answer.getSubtype())
                    .setVariable("testDeliveryFlag", message.getTestDeliveryFlag())
                    .setVariable("processState", state)
                    .executeWithVariablesInReturn();

            String processInstanceId = processInstance.getProcessInstanceId();
            // Only a still-running instance is registered. An instance that has already ended gets
            // no mapping.
            if(!processInstance.isEnded()) {
                // The id is set on the ProcessState object only after the instance has started, so
                // the line further down stores the variable again so that the engine holds the
                // state with this id.
                state.setBpmnProcessId(processInstanceId);
                // register process
                processBroker.registerBpmnProcess(answerMessageId, message.getMandant().getSedexId(),
                    processInstanceId, ANSWER_MONITORING_PROCESS_NAME);

                log.debug("processId is {}.message id {}", processInstanceId, message.getMessageId());
                runtimeService.setVariable(processInstanceId, "processState", state);
            }
        }
    }

    /**
     * Type and subtype are checked independently, so any configured type combined with any
     * configured subtype counts as a monitoring message.
     */
    private boolean isMonitoringMessage(Message message) {
        String monitoringMsgTypes = this.fileRepository.getMonitoringMessageTypes();
        String monitoringMsgSubtypes = this.fileRepository.getMonitoringMessageSubtypes();
        // The configured strings are lists separated by commas or spaces; a value must equal one
        // of their entries.
        return Arrays.asList(StringUtils.split(monitoringMsgTypes, ", ")).contains(message.getMessageType())
                && Arrays.asList(StringUtils.split(monitoringMsgSubtypes, ", ")).contains(message.getSubMessageType());
    }
}
