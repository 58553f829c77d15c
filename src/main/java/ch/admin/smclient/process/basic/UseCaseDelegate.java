package ch.admin.smclient.process.basic;

import org.operaton.bpm.engine.delegate.DelegateExecution;

/**
 * A step that the process model calls with the name of the use case it runs for.
 */
public interface UseCaseDelegate {

    void execute(DelegateExecution execution, String usecase) throws Exception;
}
