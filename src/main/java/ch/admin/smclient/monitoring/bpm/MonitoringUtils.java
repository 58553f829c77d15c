/*
 * Shared helper for the monitoring tasks. It finds the MonitoringUser for a recipient sedex id and
 * builds the template context used by the error notification mails, including which side of the
 * transfer failed.
 */
package ch.admin.smclient.monitoring.bpm;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.monitoring.model.MonitoringUser;
import ch.admin.smclient.process.basic.ProcessState;
import ch.admin.smclient.service.ProductVersion;
import ch.admin.smclient.service.monitoring.MonitoringUserRepository;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MonitoringUtils {

   private static final Logger log = LoggerFactory.getLogger(MonitoringUtils.class);

   @Autowired
   private MonitoringUserRepository userRepository;
   @Autowired
   private ProductVersion productVersion;

   public MonitoringUser getMonitoringUser(String recipientId) {
      return this.userRepository.findByLogicSedexId(recipientId);
   }

   public Map<String, Object> createMailContext(String recipientId, Message msg, ProcessState state, boolean sedexStatus, boolean smcStatus) {
      MonitoringUser monitoringUser = getMonitoringUser(recipientId);
      // A missing own email is only logged here; the user object still goes into the context, so
      // the mail template decides which address to use.
      if (!monitoringUser.isHasOwnEmail()) {
         log.info("{} has no email, organisation {} mail will be used {}", monitoringUser.getLastname(), monitoringUser.getOrganization().getName(), monitoringUser.getOrganization().getEmail());
      } else {
         log.debug("User with logicSedexId {} found: {}", recipientId, monitoringUser);
      }
      Map<String, Object> result = new HashMap<>();
      result.put("sendToUser", monitoringUser);
      result.put("message", msg);
      result.put("productVersion", this.productVersion);
      result.put("state", state);
      // "system" names the side that failed. Both flags are checked in turn, so with both false
      // "sM-Client" is written first and then overwritten by "Sedex". With both true the key is
      // absent. Example: sedexStatus=true, smcStatus=false gives system="sM-Client".
      String systemKey = "system";
      if(!smcStatus) {
         result.put(systemKey, "sM-Client");
      }
      if (!sedexStatus) {
         result.put(systemKey, "Sedex");
      }

      return result;
   }
}
