/*
 * Adds monitoring behaviour to the authorization check. It logs the repository version, and when
 * the parent's authorized check rejects the message, it marks both sides as failed and publishes a
 * notification mail. The mail context is built here from the product version, the monitoring
 * config, the message and the process state.
 */
package ch.admin.smclient.monitoring.bpm;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.process.basic.SmclientExecution;
import ch.admin.smclient.process.basic.VerifyAuthorizationServiceTask;
import ch.admin.smclient.process.event.SendMailEvent;
import ch.admin.smclient.service.ProductVersion;
import ch.admin.smclient.service.monitoring.MonitoringConfig;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;

@Service
public class MonitoringVerifyAuthorizationServiceTask extends VerifyAuthorizationServiceTask {

    @Autowired
    private ApplicationEventPublisher applicationEventPublisher;
    @Autowired
    private ProductVersion productVersion;

    @Autowired
    private MonitoringConfig monitoringConfig;

    @Override
    public void doExecute(SmclientExecution smce) {
        Message message = smce.getMessage();
        logRepositoryVersion(smce);

        // An authorized message leaves both flags unset; MonitoringHistoryUpdater reads unset
        // flags as false unless a later task sets them.
        if (!authorized(message)) {
            smce.setVariable("sedexStatus", Boolean.FALSE);
            smce.setVariable("smcStatus", Boolean.FALSE);
            String errorMessage = getErrorMessage(message);
            sendMail(message, errorMessage, smce);
        }
    }

    private void sendMail(Message message, String errorMessage, SmclientExecution smce) {
        Map<String, Object> context = createMailContext(message, smce);
        applicationEventPublisher.publishEvent(new SendMailEvent(500L, "/monitoring/cansend-notification-mail.xhtml", context));
    }

    /**
     * Unlike MonitoringUtils.createMailContext, this context has no sendToUser or system entry and
     * instead gives the template the monitoring config.
     */
    private Map<String, Object> createMailContext(Message message, SmclientExecution smce) {
        Map<String, Object> result = new HashMap<>();
        result.put("productVersion", productVersion);
        result.put("monitoringConfig", monitoringConfig);
        result.put("message", message);
        result.put("state", smce.getProcessState());
        return result;
    }
}
