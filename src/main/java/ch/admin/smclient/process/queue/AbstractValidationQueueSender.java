/*
 * Base for senders that feed the validation step. It chooses the priority or the standard
 * validation queue for each message and reports itself as not a PDF step, so isPriority reads the
 * validation limits.
 */
package ch.admin.smclient.process.queue;

import ch.admin.smclient.process.basic.Constants;
import ch.admin.smclient.process.basic.SmclientExecution;

public abstract class AbstractValidationQueueSender extends AbstractQueueSender {

    @Override
    protected String getQueueNameForLookup(final SmclientExecution execution) {
        return isPriority(execution) ? Constants.QUEUE_PRIORITY_VALIDATION_NAME : Constants.QUEUE_VALIDATION_NAME;
    }

    @Override
    protected boolean isPdfStep() {
        return false;
    }

}
