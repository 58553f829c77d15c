/*
 * Runs the standard message validation for monitoring and then records its outcome. For BSV
 * recipients it first swaps the send and protocol-receipt types for their eCH-0058 v4
 * counterparts. After the parent validation it reads the receipt's error text into the process
 * state and sets the sedexStatus and smcStatus variables. On an invalid result it publishes an
 * error mail. A BpmnError raised by the parent is held back until this bookkeeping is done and
 * then rethrown, so the flags and mail exist before the process takes its error path.
 */
package ch.admin.smclient.monitoring.bpm;

import ch.admin.smclient.monitoring.model.MonitoringUser;
import ch.admin.smclient.process.basic.ProcessState;
import ch.admin.smclient.process.basic.SmclientExecution;
import ch.admin.smclient.process.basic.ValidateMessageServiceTask;
import ch.admin.smclient.process.event.SendMailEvent;
import ch.admin.smclient.service.MessageParser;
import ch.admin.smclient.service.StatusCode;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Node;
import org.operaton.bpm.engine.delegate.BpmnError;
import org.operaton.bpm.engine.delegate.DelegateExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
public class MonitoringValidateMessageServiceTask extends ValidateMessageServiceTask {
   private static final Logger log = LoggerFactory.getLogger(MonitoringValidateMessageServiceTask.class);
   @Autowired
   private ApplicationEventPublisher applicationEventPublisher;
   @Autowired
   private MonitoringUtils monitoringUtils;

   @Override
   public void execute(DelegateExecution execution, String type) throws Exception {
      SmclientExecution smce = smcExecution(execution);
      BpmnError bpmnErrorRef = null;
      // The two swaps are independent, since each only matches its own original type. Example:
      // "MESSAGE_SEND" for a BSV user becomes "ECH0058V4_SEND"; for a non-BSV user it stays
      // unchanged.
      type = updateTypeForBsv(smce, type, ValidateMessageServiceTask.MessageType.MESSAGE_SEND, ValidateMessageServiceTask.MessageType.ECH0058V4_SEND);
      type = updateTypeForBsv(smce, type, ValidateMessageServiceTask.MessageType.PROTOCOL_RECEIPT, ValidateMessageServiceTask.MessageType.ECH0058V4_MONITORING_ANSWER);

      try {
         // Catching the BpmnError here lets the status update below run even when validation
         // failed.
         super.execute(execution, type);
      } catch (BpmnError bpmnError) {
         bpmnErrorRef = bpmnError;
      }

      // The result is read from the execution after the parent has run.
      String validationResult = (String) smce.getVariable(VALIDATION_RESULT);
      // On the info result nothing is updated and the held BpmnError is not rethrown.
      if (INFO_TRANSITION_NAME.equals(validationResult)) {
         return;
      }
      // Any value other than the valid or invalid transition counts as invalid, after being
      // logged.
      boolean isReceiptValid = isReceiptValid(validationResult);
      // For BSV recipients, type may already hold the swapped v4 name. It must match a
      // MessageType constant, or valueOf throws IllegalArgumentException.
      ValidateMessageServiceTask.MessageType messageType = ValidateMessageServiceTask.MessageType.valueOf(type);
      getStatus(isReceiptValid, messageType, smce);
      if (bpmnErrorRef != null) {
         throw bpmnErrorRef;
      }
   }

   private String updateTypeForBsv(SmclientExecution smce, String type, ValidateMessageServiceTask.MessageType originalMessageType, ValidateMessageServiceTask.MessageType bsvMessageType) {
      // The recipient lookup only happens when the type matches, so other types need no repository
      // call.
      if (type.equals(originalMessageType.name())) {
         String recipientId = smce.getRecipientId();
         MonitoringUser user = this.monitoringUtils.getMonitoringUser(recipientId);
         if (user.isBSV()) {
            log.debug("change {} in {} for user {}", originalMessageType, bsvMessageType, recipientId);
            return bsvMessageType.name();
         }
      }
      return type;
   }

   /**
    * Picks the error text source by message type. Plain receipts give the sedex receipt's
    * statusInfo, and both protocol-receipt types give the first errorText or data node of the
    * zipped message. Send types return before any state change. Any other type reaches
    * updateStatus with a null error text.
    */
   private void getStatus(boolean isReceiptValid, ValidateMessageServiceTask.MessageType messageType, SmclientExecution smce) {
      String recipientId = smce.getRecipientId();
      String errorText = null;
      switch (messageType) {
         case RECEIPT:
            File sedexReceipt = smce.getSedexReceipt(recipientId);

            try {
               Document parsedMessage = MessageParser.parseMessage(sedexReceipt);
               errorText = MessageParser.findNode(parsedMessage, "/ns:receipt/ns:statusInfo").getStringValue();
            } catch (IOException e) {
               errorText = "unable to parse sedex receipt: " + e.getMessage();
            }
            break;
         case PROTOCOL_RECEIPT:
         case ECH0058V4_MONITORING_ANSWER:
            File protocolReceipt = smce.getProtocolReceipt(recipientId);

            try {
               Document parsedMessage = MessageParser.parseMessageFromZipFile(protocolReceipt, StatusCode.MessageType.MESSAGE_XML_NAME, true);
               Node node = MessageParser.findNode(parsedMessage, "//ns:errorText | //ns:data");
               // With neither node present the error text stays null, which clears any earlier
               // text on the process state.
               if (node != null) {
                  errorText = node.getStringValue();
               }
            } catch (IOException e) {
               errorText = "unable to parse protocol receipt: " + e.getMessage();
            }

            // The v4 answer is normalised to PROTOCOL_RECEIPT so both answer types are recorded
            // the same way.
            messageType = ValidateMessageServiceTask.MessageType.PROTOCOL_RECEIPT;
            break;
         case MESSAGE_SEND:
         case ECH0058V4_SEND:
            return;
         default:
            break;
      }

      this.updateStatus(isReceiptValid, errorText, recipientId, messageType, smce);
   }

   /**
    * Stores the error text and persists the process state before the flags and mail, so the mail
    * context built from getProcessState carries it. Example: an invalid RECEIPT sets both flags to
    * false and the mail names "Sedex". A valid RECEIPT sets sedexStatus true and leaves smcStatus
    * untouched. An invalid PROTOCOL_RECEIPT sets sedexStatus=true and smcStatus=false, and the
    * mail names "sM-Client".
    */
   private void updateStatus(boolean isReceiptValid, String errorText, String recipientId, ValidateMessageServiceTask.MessageType messageType, SmclientExecution smce) {
      ProcessState state = smce.getProcessState();
      state.setErrorText(errorText);
      smce.updateProcessState();
      boolean smcStatus = false;
      boolean sedexStatus = false;
      switch (messageType) {
         case RECEIPT:
            sedexStatus = isReceiptValid;
            smce.setVariable("sedexStatus", sedexStatus);
            if(!sedexStatus) {
               smce.setVariable("smcStatus", sedexStatus);
            }
            break;
         case PROTOCOL_RECEIPT:
         case ECH0058V4_MONITORING_ANSWER:
            sedexStatus = true;
            smcStatus = isReceiptValid;
            smce.setVariable("sedexStatus", sedexStatus);
            smce.setVariable("smcStatus", smcStatus);
            break;
         default:
            break;
      }

      if (!isReceiptValid) {
         Map<String, Object> context = createMailContext(recipientId, sedexStatus, smcStatus, smce);
         log.debug("will start sending email with {} to {}", Thread.currentThread(), context);
         SendMailEvent sendMailEvent = new SendMailEvent(500L, "/monitoring/error-notification-mail.xhtml", context);
         this.applicationEventPublisher.publishEvent(sendMailEvent);
      }
   }

   private Map<String, Object> createMailContext(String recipientId, boolean sedexStatus, boolean smcStatus, SmclientExecution smce) {
      return this.monitoringUtils.createMailContext(recipientId, smce.getMessage(), smce.getProcessState(), sedexStatus, smcStatus);
   }

   private boolean isReceiptValid(String validationResult) {
      if (VALID_TRANSITION_NAME.equals(validationResult)) {
         return true;
      } else if (INVALID_TRANSITION_NAME.equals(validationResult)) {
         return false;
      } else {
         log.error("Unexpected validationResult: {}", validationResult);
         return false;
      }
   }
}
