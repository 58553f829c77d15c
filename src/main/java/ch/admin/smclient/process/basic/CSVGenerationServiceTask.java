/*
 * Builds a CSV for a message as a BPMN delegate. The use case name comes from the injected
 * expression, and the message is parsed for the current process before the CSV generator is
 * called. A message that is too big does not fail the task; its short error text is written into
 * the process state, which is then stored back as a process variable.
 */
package ch.admin.smclient.process.basic;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.rules.Usecase;
import ch.admin.smclient.process.util.MessageParser;
import ch.admin.smclient.service.CSVGenerator;
import ch.admin.smclient.service.exceptions.MessageTooBigException;

import org.operaton.bpm.engine.delegate.Expression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Generates a CSV file for the message according to the use case given by {@code usecaseExpr}.
 * If the message is too big, the error text is stored in the process state.
 */
@Component
public class CSVGenerationServiceTask extends SmclientDelegate {

    private static final Logger log = LoggerFactory
            .getLogger(CSVGenerationServiceTask.class);
    @Autowired
    private MessageParser messageParser;
    @Autowired
    private CSVGenerator csvGenerator;

    /**
     * Set through setUsecaseExpr; its value must match a Usecase constant name exactly, since
     * Usecase.valueOf throws IllegalArgumentException for any other string.
     */
    private Expression usecaseExpr;

    @Override
    public void doExecute(SmclientExecution execution) {
        String usecase = execution.getExpressionValueAsString(usecaseExpr);
        Message message = execution.getMessage();
        message = messageParser.parseMessage(message, execution.getProcessName());

        Usecase type = Usecase.valueOf(usecase);
        try {
            csvGenerator.generateCSV(message, type);
        }catch (MessageTooBigException e){
            ProcessState processState = execution.getProcessState();
            processState.setErrorText(e.getShortMessage());
            log.info("CSV generation failed: {}", e.getMessage());
            // Writing the variable back makes the changed error text visible to later steps of the
            // process.
            execution.setVariable(Constants.PROCESSSTATE_KEY, processState);
        }
    }

    public void setUsecaseExpr(final Expression usecaseExpr) {
        this.usecaseExpr = usecaseExpr;
    }



}
