/*
 * Adapts the engine's JavaDelegate callback for subclasses: each execution is wrapped through the
 * inherited smcExecution method and passed to doExecute.
 */
package ch.admin.smclient.process.basic;

import org.operaton.bpm.engine.delegate.DelegateExecution;
import org.operaton.bpm.engine.delegate.JavaDelegate;

public abstract class SmclientDelegate extends AbstractBpmnAction implements JavaDelegate {

    @Override
    public void execute(DelegateExecution execution) throws Exception {
        doExecute(super.smcExecution(execution));
    }

    protected abstract void doExecute(SmclientExecution smcExecution) throws Exception;
}
