/*
 * PDF queue sender whose callbackMessage hook returns the name of
 * BpmnMessages.PDF_GENERATION_REQUESTED; the rest is inherited.
 */
package ch.admin.smclient.process.queue;

import ch.admin.smclient.process.util.BpmnMessages;

import org.springframework.stereotype.Service;

@Service
public class PdfGenerationRequestedQueueSender extends AbstractPdfQueueSender {

    @Override
    protected String callbackMessage() {
        return BpmnMessages.PDF_GENERATION_REQUESTED.getName();
    }

}
