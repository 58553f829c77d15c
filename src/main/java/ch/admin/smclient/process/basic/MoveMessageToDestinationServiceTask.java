/*
 * Runs the triage for a message under the use case named by the BPMN expression, inside a Spring
 * transaction. The message from the execution is parsed for its process first, so the triage works
 * on the parsed message. The transaction status is logged before, between and after these steps to
 * trace the transaction boundaries.
 */
package ch.admin.smclient.process.basic;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.rules.Usecase;
import ch.admin.smclient.process.util.MessageParser;
import ch.admin.smclient.service.Triage;
import ch.admin.smclient.util.DebugUtils;

import org.operaton.bpm.engine.delegate.DelegateExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Parses the message and executes the triage for the given use case.
 */
@Component("moveMessageToDestination")
public class MoveMessageToDestinationServiceTask extends AbstractBpmnAction implements UseCaseDelegate {

    private static final Logger LOGGER = LoggerFactory.getLogger(MoveMessageToDestinationServiceTask.class);

    @Autowired
    private Triage triage;
    @Autowired
    private MessageParser messageParser;

    public MoveMessageToDestinationServiceTask() {
        LOGGER.info("Create new intance of MoveMessageToDestinationServiceTask.");
    }

    @Override
    @Transactional
    public void execute(DelegateExecution execution, String usecase) throws Exception {

        LOGGER.info("Execute is called, current execution: {}, usecase: {}", execution, usecase);
        DebugUtils.printTrxStatus(LOGGER, "Before");
        final SmclientExecution smce = smcExecution(execution);
        final Message message = messageParser.parseMessage(smce.getMessage(), smce.getProcessName());
        Usecase type = Usecase.valueOf(usecase);
        DebugUtils.printTrxStatus(LOGGER, "After Parse, before triage");
        try {
            triage.executeTriage(message, type);
            DebugUtils.printTrxStatus(LOGGER, "After");
        } catch (Exception ex) {
            LOGGER.warn("Execute triage failed.", ex);
            throw ex;
        }
    }

}
