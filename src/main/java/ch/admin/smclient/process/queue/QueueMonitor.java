/*
 * Builds a JSON array with the name and current message count of the validation, priority
 * validation, PDF, priority PDF and DLQ queues. collectStatsAsJson turns each name into a Queue
 * through a JMS session, createQueueJson writes it as an object with ObjectMapper, and queueSize
 * counts its messages by browsing, so nothing is consumed. Any failure, JMS or JSON, is rethrown
 * as SMClientJMSException.
 */
package ch.admin.smclient.process.queue;

import ch.admin.smclient.process.basic.Constants;
import ch.admin.smclient.process.queue.exception.SMClientJMSException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.jms.JMSException;
import jakarta.jms.Queue;
import jakarta.jms.QueueBrowser;
import jakarta.jms.Session;

import java.util.Enumeration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.core.BrowserCallback;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class QueueMonitor {

    @Autowired
    private ObjectMapper objectMapper;
    @Autowired
    private JmsTemplate jmsTemplate;

    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public String collectStatsAsJson() throws SMClientJMSException {
        try {
            StringBuilder builder = new StringBuilder();

            builder.append("[");
            String separator = "";
            // Fixed order of the entries in the result array.
            for (String name : new String[] {Constants.QUEUE_VALIDATION_NAME, Constants.QUEUE_PRIORITY_VALIDATION_NAME,
                    Constants.QUEUE_PDF_NAME, Constants.QUEUE_PRIORITY_PDF_NAME, Constants.QUEUE_DLQ_NAME}) {
                // separator is empty before the first entry and a comma afterwards, giving e.g.
                // [{"name":"A","size":0},{"name":"B","size":2}].
                builder.append(separator).append(createQueueJson(jmsTemplate.execute(session -> session.createQueue(name))));
                separator = ",";
            }
            builder.append("]");
            return builder.toString();
        } catch (Exception e) {
            throw new SMClientJMSException(e);
        }
    }

    private String createQueueJson(Queue queue) throws JMSException, JsonProcessingException {
        ObjectNode objectNode = objectMapper.createObjectNode();
        objectNode.put("name", queue.getQueueName());
        objectNode.put("size", queueSize(queue));
        return objectMapper.writeValueAsString(objectNode);
    }

    private int queueSize(final Queue queue) throws JMSException {

        // Counts by walking the whole browse enumeration, so the cost grows with queue length;
        // each queue is browsed separately, so the five sizes are not taken at one instant.
        return jmsTemplate.browse(queue, new BrowserCallback<Integer>() {

            @Override
            public Integer doInJms(final Session session, final QueueBrowser queueBrowser) throws JMSException {
                Enumeration<?> enumeration = queueBrowser.getEnumeration();

                int counterMessages = 0;
                while (enumeration.hasMoreElements()) {
                    enumeration.nextElement();
                    counterMessages++;
                }
                return counterMessages;
            }
        });
    }
}
