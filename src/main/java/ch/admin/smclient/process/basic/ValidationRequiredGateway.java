/*
 * Decides whether an execution's message needs schema validation. isValidationRequired obtains an
 * SmclientExecution bean for the execution and parses the message first if its sub message type is
 * blank, because that type is one of the check's inputs. It then asks MessageValidator. Any
 * exception from the check is logged and answered with true, so the message is validated whenever
 * its configuration cannot be read.
 */
package ch.admin.smclient.process.basic;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.process.util.MessageParser;
import ch.admin.smclient.service.MessageValidator;

import org.apache.commons.lang3.StringUtils;
import org.operaton.bpm.engine.delegate.DelegateExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component("validationRequiredGateway")
public class ValidationRequiredGateway {

    private static final Logger log = LoggerFactory.getLogger(ValidationRequiredGateway.class);

    private final MessageValidator messageValidator;
    private final ApplicationContext applicationContext;

    private final MessageParser messageParser;

    public ValidationRequiredGateway(final MessageValidator messageValidator, final MessageParser messageParser,
            final ApplicationContext applicationContext) {
        log.info("Create instance of ValidationRequiredGateway, messageValidator: {}", messageValidator);
        this.messageValidator = messageValidator;
        this.messageParser = messageParser;
        this.applicationContext = applicationContext;
    }

    public boolean isValidationRequired(final DelegateExecution execution) {
        log.info("Check if schema validation is required.");

        // The execution is passed to getBean as the argument for creating the SmclientExecution
        // bean.
        SmclientExecution smce = applicationContext.getBean(SmclientExecution.class, execution);

        Message message = smce.getMessage();
        if (StringUtils.isBlank(message.getSubMessageType())) {
            message = messageParser.parseMessage(message, smce.getProcessName());
        }

        try {
            return messageValidator.shouldMessageBeValidated(smce.getSedexId(), message.getMessageLocation(), message.getMessageType(), message.getSubMessageType(), smce.getDomain());
        } catch (Exception e) {
            log.warn("Error while getting configuration for message: {}", message.getMessageId(), e);
            return true;
        }
    }

}
