package ch.admin.smclient.process.queue;

import ch.admin.smclient.process.basic.SmclientExecution;

public abstract class AbstractPdfQueueSender extends AbstractQueueSender {

    @Override
    protected String getQueueNameForLookup(final SmclientExecution execution) {
        // Uses the priority queue only for messages within the PDF limits; otherwise the standard
        // PDF queue.
        return isPriority(execution) ? "/jms/queue/pdf-prio" : "/jms/queue/pdf";
    }

    @Override
    protected boolean isPdfStep() {
        return true;
    }

}
