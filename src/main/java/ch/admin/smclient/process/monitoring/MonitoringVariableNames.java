/*
 * Process variable names read by the monitoring tasks; the same strings are the keys in the answer
 * template context.
 */
package ch.admin.smclient.process.monitoring;

public interface MonitoringVariableNames {

    String MESSAGE_TYPE = "messageType";

    String ANSWER_SUB_TYPE = "answerSubType";

    String REFERENCE_MESSAGE_ID = "referenceMessageId";

    String MESSAGE_ID = "messageId";

    String SENDER_ID = "senderId";

    String RECIPIENT_ID = "recipientId";

    String TEST_FLAG = "testDeliveryFlag";

}
