/*
 * Listens on Constants.QUEUE_PRIORITY_VALIDATION_NAME through the custom listener container
 * factory, logs each StringMessage and passes it to the inherited onMessage inside a transaction;
 * exceptions propagate without a local catch.
 */
package ch.admin.smclient.process.queue;

import ch.admin.smclient.process.basic.Constants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jms.annotation.JmsListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ValidationPriorityQueueReceiver extends AbstractQueueReceiver {
    private static final Logger LOGGER = LoggerFactory.getLogger(ValidationPriorityQueueReceiver.class);

    @Override
    @JmsListener(destination = Constants.QUEUE_PRIORITY_VALIDATION_NAME, containerFactory = BEAN_NAME_CUSTOMJMSCONTAINERFACTORY)
    @Transactional
    public void onMessage(final StringMessage message) {
        LOGGER.info("Received jms message: {}", message);

        super.onMessage(message);
    }
}
