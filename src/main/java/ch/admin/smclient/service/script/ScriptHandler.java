package ch.admin.smclient.service.script;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Message;

import org.springframework.stereotype.Component;

@Component
public class ScriptHandler {

    public enum HandleResult {
        OK, TIMEOUT, FAILED, MISSING_SCRIPT, FAILED_TO_CREATE_FOLDER
    }

    public HandleResult handle(Message message, String sedexId, String processName, Domain domain) { throw new UnsupportedOperationException("TODO"); }
    public String getScriptPath() { throw new UnsupportedOperationException("TODO"); }
}
