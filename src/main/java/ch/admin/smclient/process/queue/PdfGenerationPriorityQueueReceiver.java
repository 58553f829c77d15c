/*
 * Listens on Constants.QUEUE_PRIORITY_PDF_NAME through the custom listener container factory, logs
 * each StringMessage and passes it to the inherited onMessage inside a transaction.
 */
package ch.admin.smclient.process.queue;

import ch.admin.smclient.process.basic.Constants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.annotation.JmsListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class PdfGenerationPriorityQueueReceiver extends AbstractQueueReceiver {
    private static final Logger LOGGER = LoggerFactory.getLogger(PdfGenerationPriorityQueueReceiver.class);

    @Override
    @JmsListener(destination = Constants.QUEUE_PRIORITY_PDF_NAME, containerFactory = BEAN_NAME_CUSTOMJMSCONTAINERFACTORY)
    @Transactional
    public void onMessage(final StringMessage message) {
        LOGGER.info("Received jms message: {}", message);

        try {
            super.onMessage(message);
        } catch (final Exception ex) {
            LOGGER.warn("Call onMessage failed.", ex);
            // Rethrown after the warning so the failure still reaches the transaction and the
            // listener container instead of ending here.
            throw ex;
        }
    }
}
