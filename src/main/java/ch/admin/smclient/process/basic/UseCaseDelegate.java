package ch.admin.smclient.process.basic;

import org.operaton.bpm.engine.delegate.DelegateExecution;

/**
 * A unit of work run for a single recipient of an execution.
 */
public interface UseCaseDelegate {

    void execute(DelegateExecution execution, String recipientId) throws Exception;
}
