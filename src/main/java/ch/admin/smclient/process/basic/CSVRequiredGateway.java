package ch.admin.smclient.process.basic;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.rules.Usecase;
import ch.admin.smclient.service.RuleAccessor;

import org.operaton.bpm.engine.delegate.DelegateExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * BPMN gateway hook that decides whether a CSV has to be generated for a message. Needs to be configured
 * in the BPMN process model as expression calling {@link #isCSVRequired(DelegateExecution, String)}.
 * Returns false if the rule lookup fails.
 */
@Component("CSVRequiredGateway")
public class CSVRequiredGateway {

    private static final Logger log = LoggerFactory.getLogger(CSVRequiredGateway.class);
    @Autowired
    private RuleAccessor ruleAccessor;
    @Autowired
    private ApplicationContext applicationContext;


    public boolean isCSVRequired(DelegateExecution execution, String usecase) {

        SmclientExecution smce = applicationContext.getBean(SmclientExecution.class, execution);
        Message message = smce.getMessage();
        // This is outside the try, so an unknown use case name propagates as
        // IllegalArgumentException instead of yielding false.
        Usecase type = Usecase.valueOf(usecase);
        try {
            return ruleAccessor.doesCSVGenerationRuleExist(message, type);
        } catch (Exception e) {
            log.error("problem finding CSV rule for message " + message.getMessageId(), e);
            return false;
        }
    }
}
