package ch.admin.smclient.process.queue;

import ch.admin.smclient.process.basic.SmclientExecution;

public abstract class AbstractValidationQueueSender extends AbstractQueueSender {

    @Override
    protected String getQueueNameForLookup(final SmclientExecution execution) {
        // Same priority rule as the PDF senders, checked against the non-PDF limits.
        return isPriority(execution) ? "/jms/queue/validation-prio" : "/jms/queue/validation";
    }

    @Override
    protected boolean isPdfStep() {
        return false;
    }

}
