/*
 * Queue sender for the PDF pipeline whose callbackMessage hook returns the name of
 * BpmnMessages.PDF_GENERATION_FINISHED; everything else is inherited from AbstractPdfQueueSender.
 */
package ch.admin.smclient.process.queue;

import ch.admin.smclient.process.util.BpmnMessages;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
@Qualifier
public class PdfGenerationFinishedQueueSender extends AbstractPdfQueueSender {

    @Override
    protected String callbackMessage() {
        return BpmnMessages.PDF_GENERATION_FINISHED.getName();
    }

}
