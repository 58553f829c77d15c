/*
 * Supplies the timer durations of the monitoring process. Each getter wraps the engine's
 * DelegateExecution with smcExecution and looks the value up in MonitoringConfig by the
 * execution's sedex id.
 */
package ch.admin.smclient.monitoring.bpm;

import ch.admin.smclient.process.basic.AbstractBpmnAction;
import ch.admin.smclient.process.basic.SmclientExecution;
import ch.admin.smclient.service.monitoring.MonitoringConfig;

import org.operaton.bpm.engine.delegate.DelegateExecution;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MonitoringTimeoutDuration extends AbstractBpmnAction {
   @Autowired
   MonitoringConfig config;

   public String getSedexTimeout(DelegateExecution execution) {
      SmclientExecution smce = smcExecution(execution);
      // The string is returned as MonitoringConfig gives it; its format is defined there.
      return config.getSedexTimeout(smce.getSedexId());
   }

   public String getAnswerTimeout(DelegateExecution execution) {
      SmclientExecution smce = smcExecution(execution);
      return config.getAnswerTimeout(smce.getSedexId());
   }
}
