/*
 * Supplies a timer duration for ELM processes, looked up per sedex participant and domain in the
 * directory repository.
 */
package ch.admin.smclient.process.elm;

import ch.admin.smclient.process.basic.AbstractBpmnAction;
import ch.admin.smclient.process.basic.SmclientExecution;
import ch.admin.smclient.service.repository.DirectoryRepository;

import org.operaton.bpm.engine.delegate.DelegateExecution;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("elmTimeoutDuration")
public class ElmTimeoutDuration extends AbstractBpmnAction {

    @Autowired
    private DirectoryRepository directoryRepository;

    public String getTimeoutDuration(DelegateExecution execution) {

        SmclientExecution smce = smcExecution(execution);
        String duration = directoryRepository.getElmTimeoutDuration(smce.getSedexId(), smce.getDomain());

        // Wraps the stored day count as an ISO-8601 duration, for example "30" gives "P30D"; the
        // repository value is inserted as is, without any check.
        return "P" + duration + "D";
    }
}
