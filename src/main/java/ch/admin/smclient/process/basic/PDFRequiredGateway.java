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
 * BPMN gateway hook that decides whether a PDF has to be generated for a message. Needs to be configured
 * in the BPMN process model as expression calling {@link #isPDFRequired(DelegateExecution, String)}.
 * Returns false if the rule lookup fails.
 */
@Component("PDFRequiredGateway")
public class PDFRequiredGateway {

    private static final Logger log = LoggerFactory.getLogger(PDFRequiredGateway.class);
    @Autowired
    private RuleAccessor ruleAccessor;
    @Autowired
    private ApplicationContext applicationContext;


    public boolean isPDFRequired(DelegateExecution execution, String usecase) {

        SmclientExecution smce = applicationContext.getBean(SmclientExecution.class, execution);
        Message message = smce.getMessage();
        // An unknown use case name is not caught below and propagates as IllegalArgumentException.
        Usecase type = Usecase.valueOf(usecase);
        try {
            return ruleAccessor.doesPDFGenerationRuleExist(message, type);
        } catch (Exception e) {
            // Lookup failures are logged and answered with false, so the message is treated as
            // needing no PDF.
            log.error("problem finding PDF rule for message " + message.getMessageId(), e);
            return false;
        }
    }
}
