/*
 * Chooses how an outgoing monitoring message is packed, based on the recipient's organisation. BSV
 * users go to the eCH-0058 v4 packer and SSK users to the eCH-0058 v23 packer. Any other
 * organisation stops the run with SmClientApplicationException. The chosen packer runs directly on
 * the same execution, so everything it sets on the execution counts as this task's result.
 */
package ch.admin.smclient.monitoring.bpm;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.monitoring.model.MonitoringUser;
import ch.admin.smclient.process.basic.PackMessageIntoSedexFormatServiceTask;
import ch.admin.smclient.process.basic.SmclientDelegate;
import ch.admin.smclient.process.basic.SmclientExecution;
import ch.admin.smclient.process.ech0058v23.PackMessageIntoSedexFormatInEch0058v23ServiceTask;
import ch.admin.smclient.service.exceptions.SmClientApplicationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MonitoringPackMessageIntoSedexFormatServiceTask extends SmclientDelegate {
    private static final Logger log = LoggerFactory.getLogger(MonitoringPackMessageIntoSedexFormatServiceTask.class);
    @Autowired
    private MonitoringUtils monitoringUtils;
    @Autowired
    private PackMessageIntoSedexFormatServiceTask packMessageIntoSedexFormatServiceTask;
    @Autowired
    private PackMessageIntoSedexFormatInEch0058v23ServiceTask packMessageIntoSedexFormatInEch0058v23ServiceTask;

    @Override
    public void doExecute(SmclientExecution smce) throws Exception {
        Message message = smce.getMessage();
        MonitoringUser user = this.monitoringUtils.getMonitoringUser(message.getRecipientId());
        // BSV is checked first, so a user flagged as both BSV and SSK always gets the v4 packer.
        if (user.isBSV()) {
            log.debug("use ech58v4 PackMessageIntoSedexFormatServiceTask for message {}", message);
            this.packMessageIntoSedexFormatServiceTask.doExecute(smce);
        } else {
            if (!user.isSSK()) {
                log.error("User {} is not SSK and not BSV, unknown Org id {}, {}", user, user.getOrganization().getId(), user.getOrganization());
                // The exception carries no cause; the organisation is logged with its id just
                // before, since only its string form reaches the exception message.
                throw new SmClientApplicationException("Unkown Organisation: " + user.getOrganization(), null);
            }

            log.debug("use standard PackMessageIntoSedexFormatServiceTask for message {}", message);
            this.packMessageIntoSedexFormatInEch0058v23ServiceTask.doExecute(smce);
        }

    }
}
