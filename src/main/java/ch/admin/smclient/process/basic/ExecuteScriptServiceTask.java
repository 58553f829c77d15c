package ch.admin.smclient.process.basic;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.process.util.BpmnErrorCodes;
import ch.admin.smclient.service.MessageHandler;
import ch.admin.smclient.service.StatusCode;
import ch.admin.smclient.service.script.ScriptHandler;

import org.operaton.bpm.engine.delegate.BpmnError;
import org.operaton.bpm.engine.delegate.DelegateExecution;
import org.operaton.bpm.engine.delegate.JavaDelegate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Java delegate implementation for the BPMN script execution.
 */
@Component("executeScriptServiceTask")
public class ExecuteScriptServiceTask extends AbstractBpmnAction implements JavaDelegate {

    private static final Logger log = LoggerFactory.getLogger(ExecuteScriptServiceTask.class);
    @Autowired
    private ScriptHandler scriptHandler;
    @Autowired
    private MessageHandler messageHandler;

    /**
     * Gets process name, sedex id, message and domain. Calls {@link ScriptHandler#handle(Message, java.lang.String,
     * java.lang.String, ch.admin.smclient.model.Domain)} and passes all of them to this method. Then
     * it analyses the returned {@link ScriptHandler.HandleResult} value.
     * If the value is different from {@link ScriptHandler.HandleResult#OK}, it proceeds as follows,
     * depending on the result, and then throws a {@link BpmnError}.
     *
     * <ol>
     * <li>In the case of
     * {@link ScriptHandler.HandleResult#TIMEOUT}, writes the error
     * into the xml with the additional message {@link Constants#ADDITIONAL_MSG_TIMEOUT} and the
     * error code {@link StatusCode#SCRIPT_ERROR}.</li>
     * <li>In the case of {@link ScriptHandler.HandleResult#FAILED}, writes the error into the xml
     * without additional message with the error code {@link StatusCode#SCRIPT_ERROR}.</li>
     * <li>In the case of
     * {@link ScriptHandler.HandleResult#MISSING_SCRIPT}, writes the additional message
     * {@link Constants#ADDITIONAL_MSG_MISSING_SCRIPT}.</li>
     * <li>In the case of
     * {@link ScriptHandler.HandleResult#FAILED_TO_CREATE_FOLDER}, writes the additional
     * message {@link Constants#ADDITIONAL_MSG_FAILED_TO_CREATE_FOLDER}.</li>
     * <li>In any other case, the name of the result is used as additional message.</li>
     * </ol>
     */
    public void execute(DelegateExecution execution) throws Exception {
        SmclientExecution smce = smcExecution(execution);
        String processName = smce.getProcessName();
        String sedexId = smce.getSedexId();
        Message msg = smce.getMessage();
        Domain domain = smce.getDomain();


        //execute script
        ScriptHandler.HandleResult result = scriptHandler.handle(msg, sedexId, processName, domain);

        // Every result other than OK ends in handleScriptError, which always throws, so execute
        // returns normally only for OK.
        if (result != ScriptHandler.HandleResult.OK) {
            switch (result) {
                case TIMEOUT:
                    handleScriptError(msg, Constants.ADDITIONAL_MSG_TIMEOUT);
                    break;
                case MISSING_SCRIPT:
                    handleScriptError(msg, Constants.ADDITIONAL_MSG_MISSING_SCRIPT);
                    break;
                case FAILED_TO_CREATE_FOLDER:
                    handleScriptError(msg, Constants.ADDITIONAL_MSG_FAILED_TO_CREATE_FOLDER);
                    break;
                case FAILED:
                    // An empty additional text makes the stored message read as the status message
                    // followed directly by " path is ".
                    handleScriptError(msg,"");
                    break;
                default:
                    // Results without their own text fall back to the enum constant name, so
                    // further HandleResult values still produce an error XML.
                    handleScriptError(msg, result.name());
                    break;
            }
        }
    }

    private void handleScriptError(Message msg, String additionalMsg) throws Exception {
        log.error("Failure of executing script for message {}:{} ", msg.getMessageId(), additionalMsg);
        // Read after the handle call, so the reported path is whatever the script handler holds at
        // this point.
        String scriptPath = scriptHandler.getScriptPath();

        // constructing exception
        if (scriptPath == null) {
            // String.concat throws NullPointerException on null, so a placeholder keeps the error
            // text buildable.
            scriptPath = "<no script path known>";
        }

        // The error XML is written before the BpmnError is thrown, so it exists whichever path the
        // process takes after the error.
        messageHandler.createErrorXml(msg, StatusCode.SCRIPT_ERROR,  StatusCode.SCRIPT_ERROR.getMessage()
                .concat(additionalMsg)
                .concat(" path is ")
                .concat(scriptPath)
        );
        // Error code the process model has to catch. Renaming it breaks the match with the model's
        // error events.
        throw new BpmnError(BpmnErrorCodes.SCRIPT_ERROR);
    }
}
