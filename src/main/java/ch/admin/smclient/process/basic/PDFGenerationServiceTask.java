/*
 * Generates a PDF for a message as a BPMN delegate, with the use case name taken from an injected
 * expression and the message parsed for its process first. Known generation failures become
 * process-level errors: the error text goes into the ProcessState, which is stored back as a
 * process variable. A BpmnError with the PDF error code is then thrown, so the model can route to
 * an error boundary. Any other exception propagates unchanged.
 */
package ch.admin.smclient.process.basic;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.rules.Usecase;
import ch.admin.smclient.process.util.BpmnErrorCodes;
import ch.admin.smclient.process.util.MessageParser;
import ch.admin.smclient.service.PDFGenerator;
import ch.admin.smclient.service.StatusCode;
import ch.admin.smclient.service.exceptions.FopIoException;
import ch.admin.smclient.service.exceptions.FopTransformationException;
import ch.admin.smclient.service.exceptions.HasAuditErrorMessage;
import ch.admin.smclient.service.exceptions.MessageLockedException;
import ch.admin.smclient.service.exceptions.MessageTooBigException;
import ch.admin.smclient.service.exceptions.MissingFopXsltException;
import ch.admin.smclient.service.exceptions.PDFANotPossibleException;

import org.operaton.bpm.engine.delegate.BpmnError;
import org.operaton.bpm.engine.delegate.Expression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Generates a PDF for the message according to the use case given by {@code usecaseExpr}.
 * If the generation fails, the error text is stored in the process state and a
 * {@link BpmnError} "PDF_ERROR" is thrown.
 */
@Component
public class PDFGenerationServiceTask extends SmclientDelegate {

    private static final Logger log = LoggerFactory.getLogger(PDFGenerationServiceTask.class);

    @Autowired
    private PDFGenerator pdfGenerator;
    @Autowired
    private MessageParser messageParser;
    /**
     * Set through setUsecaseExpr; it must evaluate to a Usecase constant name.
     */
    private Expression usecaseExpr;


    public void setUsecaseExpr(Expression usecaseExpr) {
        log.debug("Set the usecaseExpr: {}", usecaseExpr);
        this.usecaseExpr = usecaseExpr;
    }

    @Override
    public void doExecute(SmclientExecution execution) {

        String usecase = execution.getExpressionValueAsString(usecaseExpr);
        Message message = execution.getMessage();
        message = messageParser.parseMessage(message, execution.getProcessName());
        Usecase type = Usecase.valueOf(usecase);

        try {
            pdfGenerator.generatePDF(message, type);
        } catch (MessageTooBigException | FopTransformationException
                | FopIoException | MissingFopXsltException | PDFANotPossibleException e) {
            // Exceptions that carry an audit message contribute their short text; any other caught
            // type falls back to the generic PDF status message.
            ProcessState processState = execution.getProcessState();
            processState.setErrorText(e instanceof HasAuditErrorMessage ? ((HasAuditErrorMessage) e).getShortMessage()
                    : StatusCode.PDF_ERROR.getMessage());
            log.info("PDF generation failed: {}", e.getMessage());
            log.debug("PDF generation failed", e);
            // Stored before throwing, since nothing after the throw runs.
            execution.setVariable(Constants.PROCESSSTATE_KEY, processState);
            throw new BpmnError(BpmnErrorCodes.PDF_ERROR);
        } catch (MessageLockedException ex) {
            // A locked message is caught separately only to log a distinct cause. It ends the same
            // way, with its short message as the error text and the same BpmnError.
            ProcessState processState = execution.getProcessState();
            processState.setErrorText(ex.getShortMessage());
            log.info("PDF generation failed because the message is locked by another user: {}", ex);
            execution.setVariable(Constants.PROCESSSTATE_KEY, processState);
            throw new BpmnError(BpmnErrorCodes.PDF_ERROR);
        }
        // Reached only when generation succeeded; the process state is left untouched.
        log.info("The PDFGenerationServiceTask has finished, usecase: {}", usecase);
    }

}
