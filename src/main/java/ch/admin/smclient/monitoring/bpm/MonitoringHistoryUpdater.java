/*
 * Writes one monitoring history entry for the current run. It reads the process state, the
 * message, the sedexStatus and smcStatus flags and the userInfo variable that earlier monitoring
 * tasks left on the execution, and hands them to MonitoringService.persistHistory.
 */
package ch.admin.smclient.monitoring.bpm;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.process.basic.ProcessState;
import ch.admin.smclient.process.basic.SmclientDelegate;
import ch.admin.smclient.process.basic.SmclientExecution;
import ch.admin.smclient.service.monitoring.MonitoringService;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MonitoringHistoryUpdater extends SmclientDelegate {

   private static final Logger log = LoggerFactory.getLogger(MonitoringHistoryUpdater.class);

   @Autowired
   private MonitoringService monitoringService;

   @Override
   public void doExecute(SmclientExecution smce) {
      persistHistory(smce);
   }

   private void persistHistory(SmclientExecution smce) {
      ProcessState state = smce.getProcessState();
      Message message = smce.getMessage();
      boolean sedexStatus = getVariableAsBoolean(smce, "sedexStatus");
      boolean smcStatus = getVariableAsBoolean(smce, "smcStatus");
      // StoreAnswerInfoServiceTask sets userInfo; on runs where that task has not run, it is read
      // as null and passed on unchanged.
      String userInfo = (String) smce.getVariable("userInfo");
      log.debug("Inserting Monitoring History for user {}, sedex {}, smc {}, userInfo {}", message.getRecipientId(), sedexStatus, smcStatus, userInfo);
      monitoringService.persistHistory(state.getErrorText(), message, sedexStatus, smcStatus, userInfo);
   }

   private boolean getVariableAsBoolean(SmclientExecution smce, final String variableName) {
      // An unset variable comes back as null and is read as false, so a run that never set a flag
      // is recorded as failed on that side; a non-Boolean value would throw ClassCastException at
      // the cast.
      return Optional.ofNullable((Boolean)smce.getVariable(variableName)).orElse(false);
   }
}
