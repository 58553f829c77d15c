/*
 * Cleans up after a process execution. It deletes the process state's temporary directory, then
 * removes, through the mapping repository, each direct subprocess instance and finally the process
 * itself, inside one transaction. The process id comes from the process state, or else from the
 * execution's own process instance id. If both are null, only the directory is cleaned. A failure
 * while removing processes is logged and rethrown.
 */
package ch.admin.smclient.process;

import ch.admin.smclient.process.basic.ProcessState;
import ch.admin.smclient.process.basic.SmclientExecution;
import ch.admin.smclient.process.util.ProcessCleanerHelper;
import ch.admin.smclient.service.ProcessMappingRepository;

import java.util.List;

import org.operaton.bpm.engine.delegate.DelegateExecution;
import org.operaton.bpm.engine.runtime.ProcessInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("processCleanerListener")
public class ProcessCleanerListener {

    private static final Logger log = LoggerFactory.getLogger(ProcessCleanerListener.class);

    private ProcessMappingRepository processMappingRepository;

    private ProcessCleanerHelper cleanerHelper;

    private ApplicationContext applicationContext;

    public ProcessCleanerListener(final ProcessMappingRepository processMappingRepository,
            final ProcessCleanerHelper cleanerHelper, final ApplicationContext applicationContext) {
        this.processMappingRepository = processMappingRepository;
        this.cleanerHelper = cleanerHelper;
        this.applicationContext = applicationContext;
    }

    @Transactional
    public void removeMapping(final DelegateExecution execution) {
        SmclientExecution smce = applicationContext.getBean(SmclientExecution.class, execution);
        log.debug("Cleaning up process for execution: {}", smce);

        ProcessState processState = smce.getProcessState();
        // A failed directory delete only logs a warning; the process cleanup still runs.
        boolean tempDirDeleted = cleanerHelper.deleteDir(processState.getTempDir());

        if(!tempDirDeleted) {
            log.warn("w-0206 | Problem deleting file {}", processState.getTempDir());
        }

        String bpmnProcessId = getProcessId(processState, smce);
        // Returning here skips all process removal, so mappings for this process stay.
        if (bpmnProcessId == null) {
            log.error("SMCSUPPORT-1626: bpmnProcessId is null. Unable to cleanup process for message {}.", smce.getMessage());
            //no process to clean up, stop here
            return;
        }

        log.debug("Cleaning up process with id {} for message {}", bpmnProcessId, smce.getMessage());

        // superProcessInstanceId finds the instances started directly by this process. They are
        // collected before the parent is removed, and each is removed before it.
        List<ProcessInstance> processInstances = execution
            .getProcessEngineServices().getRuntimeService()
            .createProcessInstanceQuery()
            .superProcessInstanceId(bpmnProcessId)
            .list();

        String domainName = smce.getDomain().getName();
        log.debug("Subprocesses of {}: {} found; Domain: {}", bpmnProcessId,
            processInstances.size(), domainName);

      try {
          processInstances.forEach(
              pi -> {
                  log.debug("Remove the process with id: {}", pi.getId());
                  this.processMappingRepository.removeProcess(pi.getId());
              });

          log.debug("Remove the process with bpmnProcessId: {}", bpmnProcessId);
          this.processMappingRepository.removeProcess(bpmnProcessId);
      } catch (Exception ex) {
            log.warn("Remove process failed.", ex);
            // The lambda and the repository calls can only throw unchecked exceptions here, and
            // rethrowing one lets the transaction roll back.
            throw ex;
      }

        log.debug("Finished cleaning up process for execution: {}", smce);
    }

    private String getProcessId(ProcessState processState, SmclientExecution smce) {
        String bpmnProcessId = processState.getBpmnProcessId();
        if (bpmnProcessId == null) {
            // Dumps every process variable at debug level to show why the state lacked an id.
            logProcessVariables(smce);

            //fall back to the process instance id of the execution
            bpmnProcessId = smce.getProcessInstanceId();
            log.info("Use execution to get processId: {}", bpmnProcessId);
        }
        return bpmnProcessId;
    }

    private void logProcessVariables(SmclientExecution smce) {
        log.debug("Process variables aren't stored correctly.");
        log.debug("messageId: {}", smce.getMessage());
        log.debug("-- start of listing all process variables --");
        smce.getExecution().getVariables().forEach((k,v)->log.debug("variable name {} : value {}", k, v));
        log.debug("-- end of process variables --");
    }
}
