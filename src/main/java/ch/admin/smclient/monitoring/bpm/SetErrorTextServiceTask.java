/*
 * Handles the monitoring timeouts signalled by the process. It trims and parses the status code
 * name and stores its message as error text. It then writes an error XML for the recipient's
 * message and, when asked, updates the audit record using the previous message state. Finally it
 * sets the status flags and publishes an error mail. That last step waits until the Spring context
 * has been refreshed, which the volatile initialized flag signals.
 */
package ch.admin.smclient.monitoring.bpm;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.process.basic.AbstractBpmnAction;
import ch.admin.smclient.process.basic.ProcessState;
import ch.admin.smclient.process.basic.SmclientExecution;
import ch.admin.smclient.process.event.SendMailEvent;
import ch.admin.smclient.service.MessageHandler;
import ch.admin.smclient.service.MessageRepository;
import ch.admin.smclient.service.StatusCode;
import ch.admin.smclient.service.exceptions.SmClientShutdownException;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.operaton.bpm.engine.delegate.DelegateExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class SetErrorTextServiceTask extends AbstractBpmnAction {

   private static final Logger log = LoggerFactory.getLogger(SetErrorTextServiceTask.class);

   protected String errorStatus;
   protected String executeAudit;
   @Autowired
   MessageRepository messageRepository;
   @Autowired
   private ApplicationEventPublisher eventPublisher;
   @Autowired
   private MessageHandler messageHandler;
   @Autowired
   private MonitoringUtils monitoringUtils;
   /**
    * volatile so the flag set on the listener's thread becomes visible to execution threads
    * polling it in doExecute.
    */
   private volatile boolean initialized = false;

   public void execute(DelegateExecution execution, String errorStatus, String previousStatusCode, String executeAudit) {
      SmclientExecution smce = smcExecution(execution);
      // Trimming keeps surrounding whitespace from breaking valueOf; an unknown name still throws
      // IllegalArgumentException before anything is changed.
      errorStatus = StringUtils.trim(errorStatus);
      StatusCode statusCode = StatusCode.valueOf(errorStatus);
      this.setAuditErrorText(previousStatusCode, executeAudit, smce, statusCode);
      doExecute(smce, statusCode);
   }

   private void setAuditErrorText(String previousStatusCode, String executeAudit, SmclientExecution smce, StatusCode statusCode) {
      String recipientId = smce.getRecipientId();
      ProcessState state = smce.getProcessState();
      state.setErrorText(statusCode.getMessage());
      Message message = state.getMessage(recipientId);
      try {
         // A failure here is only logged, so the audit update and mail still happen.
         messageHandler.createErrorXml(message, statusCode, statusCode.getMessage());
      } catch (Exception e) {
         log.warn(this.getClass().getSimpleName() + "{} error: {}", e.getMessage(), e);
      }
      // parseBoolean gives false for null or anything but "true" in any case; previousStatusCode
      // is parsed only when auditing and is not trimmed.
      if (Boolean.parseBoolean(StringUtils.trim(executeAudit))) {
         Message.MessageState messageState = Message.MessageState.valueOf(previousStatusCode);
         messageRepository.updateAudit(message, messageState, message.getFileName(), statusCode.getMessage());
      }
   }

   @EventListener
   public void handleContextRefresh(ContextRefreshedEvent event) {
      // executions wait in doExecute until the Spring context has been refreshed
      initialized = true;
   }

   private void doExecute(SmclientExecution smce, StatusCode statusCode) {
      // Polls once per second. An interrupt restores the thread's interrupt flag and ends the run
      // with SmClientShutdownException.
      while (!initialized) {
         try {
            Thread.sleep(1000L);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SmClientShutdownException("interrupted while waiting for the context", e);
         }
      }
      updateStatus(statusCode, smce);
   }

   private void updateStatus(StatusCode statusCode, SmclientExecution smce) {
      boolean smcStatus;
      boolean sedexStatus;
      // Only the two timeout codes lead to a mail; any other code is logged and returns without
      // flags or mail. A monitoring-answer timeout sets only smcStatus=false; its local
      // sedexStatus=true makes the mail name "sM-Client". A sedex-receipt timeout sets both flags
      // false, so the mail names "Sedex".
      switch (statusCode) {
         case TIMEOUT_MONITORING_ANSWER:
            smcStatus = false;
            sedexStatus = true;
            smce.setVariable("smcStatus", smcStatus);
            break;
         case TIMEOUT_SEDEX_RECEIPT:
            smcStatus = false;
            sedexStatus = false;
            smce.setVariable("smcStatus", smcStatus);
            smce.setVariable("sedexStatus", sedexStatus);
            break;
         default:
            log.error("invalid status: {}", statusCode);
            return;
      }
      Map<String, Object> mailCtx = createMailContext(smce, sedexStatus, smcStatus);
      eventPublisher.publishEvent(new SendMailEvent(500L, "/monitoring/error-notification-mail.xhtml", mailCtx));

   }

   private Map<String, Object> createMailContext(SmclientExecution smce, boolean sedexStatus, boolean smcStatus) {
      return monitoringUtils.createMailContext(smce.getRecipientId(), smce.getMessage(), smce.getProcessState(), sedexStatus, smcStatus);
   }

}
