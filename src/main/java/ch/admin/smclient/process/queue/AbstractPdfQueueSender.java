/*
 * Base for senders that feed the PDF step. It picks the priority or the standard PDF queue for
 * each message and reports itself as a PDF step, so isPriority reads the PDF limits.
 */
package ch.admin.smclient.process.queue;

import ch.admin.smclient.process.basic.Constants;
import ch.admin.smclient.process.basic.SmclientExecution;

public abstract class AbstractPdfQueueSender extends AbstractQueueSender {

    @Override
    protected String getQueueNameForLookup(final SmclientExecution execution) {
        return isPriority(execution) ? Constants.QUEUE_PRIORITY_PDF_NAME : Constants.QUEUE_PDF_NAME;
    }

    @Override
    protected boolean isPdfStep() {
        return true;
    }

}
