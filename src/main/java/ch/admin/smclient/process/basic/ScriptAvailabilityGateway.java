/*
 * Decides whether a script is configured for the current message. It resolves the message process
 * configuration for the sedex id and domain, then looks up the script entry for the message type,
 * subtype and process name.
 */
package ch.admin.smclient.process.basic;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.MessageProcessConfiguration;

import org.apache.commons.configuration2.Configuration;
import org.operaton.bpm.engine.delegate.DelegateExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component(value = "scriptAvailabilityGateway")
public class ScriptAvailabilityGateway {

    private static final Logger log = LoggerFactory.getLogger(ScriptAvailabilityGateway.class);

    @Autowired
    private MessageProcessConfiguration messageProcessConfiguration;

    @Autowired
    private ApplicationContext applicationContext;

    public boolean isScriptAvailable(DelegateExecution execution) {
        // SmclientExecution is a prototype bean, so this builds a new wrapper around the given
        // execution on each call.
        SmclientExecution smce = applicationContext.getBean(SmclientExecution.class, execution);
        String sedexId = smce.getSedexId();
        Message message = smce.getMessage();
        Domain domain = smce.getDomain();

        log.info("Checking if script is available for messageType: {}, messageSubType: {}, processName: {}"
                , message.getMessageType()
                , message.getSubMessageType()
                , smce.getProcessName());
        // Lookups happen inside the try, so any exception they raise is logged and the method
        // falls through to false instead of failing the process.
        try {
            Configuration configuration = messageProcessConfiguration.getConfiguration(sedexId, domain);

            // Without a configuration for this sedex id and domain there is nothing to search, so
            // the answer is false.
            if (configuration == null) {
                log.info("Configuration not available");
                return false;
            }

            Configuration scriptConfiguration = messageProcessConfiguration.getScriptConfiguration(
                    configuration
                    , message.getMessageType()
                    , message.getSubMessageType()
                    , smce.getProcessName());

            // An empty script configuration counts as no script.
            if (scriptConfiguration != null && !scriptConfiguration.isEmpty()) {
                log.info("Script {} found", scriptConfiguration);
                return true;
            }
        } catch (Exception e) {
            log.error("Problem verifying script availability for message " + message.getMessageId(), e);
        }

        log.info("Script not found");
        return false;
    }
}
