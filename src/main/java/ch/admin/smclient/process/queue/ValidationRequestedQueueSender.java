/*
 * Validation queue sender registered under the bean name validationRequestedQueueSender, whose
 * callbackMessage hook returns the name of BpmnMessages.VALIDATION_REQUESTED. Its execute override
 * logs the process execution it receives and then runs the inherited execute.
 */
package ch.admin.smclient.process.queue;

import ch.admin.smclient.process.util.BpmnMessages;

import org.operaton.bpm.engine.delegate.DelegateExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service("validationRequestedQueueSender")
public class ValidationRequestedQueueSender extends AbstractValidationQueueSender {
    private static final Logger LOGGER = LoggerFactory.getLogger(ValidationRequestedQueueSender.class);


    public ValidationRequestedQueueSender() {
        LOGGER.info("Create new instance of ValidationRequestedQueueSender.");
    }

    @Override
    protected String callbackMessage() {
        return BpmnMessages.VALIDATION_REQUESTED.getName();
    }

    @Override
    public void execute(DelegateExecution execution) throws Exception {
        LOGGER.info("Execute, execution: {}", execution);
        // The override adds only the log line above; all further work happens in the inherited
        // execute.
        super.execute(execution);
    }
}
