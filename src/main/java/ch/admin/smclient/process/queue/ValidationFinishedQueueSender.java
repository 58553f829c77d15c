/*
 * Validation queue sender whose callbackMessage hook returns the name of
 * BpmnMessages.VALIDATION_FINISHED; the rest is inherited.
 */
package ch.admin.smclient.process.queue;

import ch.admin.smclient.process.util.BpmnMessages;

import org.springframework.stereotype.Service;

@Service
public class ValidationFinishedQueueSender extends AbstractValidationQueueSender {

    @Override
    protected String callbackMessage() {
        return BpmnMessages.VALIDATION_FINISHED.getName();
    }

}
