/*
 * Records a newly arrived receipt in a waiting process's ProcessState and then resumes that
 * process by sending a BPMN message event to the forked execution. The receipt pairs are rewritten
 * first, then the state is stored as the "processState" variable and the message is fired. The
 * trigger checks that the process engine and the domain database respond; if they don't, the
 * receipt is moved back from its new location and a shutdown exception ends the call.
 */
package ch.admin.smclient.process.basic;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Pair;
import ch.admin.smclient.process.util.BpmnMessages;
import ch.admin.smclient.service.DomainRepository;
import ch.admin.smclient.service.exceptions.SmClientShutdownException;

import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.operaton.bpm.engine.ProcessEngineException;
import org.operaton.bpm.engine.ProcessEngineServices;
import org.operaton.bpm.engine.ProcessEngines;
import org.operaton.bpm.engine.RuntimeService;
import org.operaton.bpm.engine.runtime.Execution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ProcessBrokerUpdateTrigger {

    private static final Logger log = LoggerFactory.getLogger(ProcessBrokerUpdateTrigger.class);

    @Autowired
    private DomainRepository domainRepository;

    @Transactional
    public void triggerProcess(
            Execution forkedProcess
            , String recipientId
            , ProcessState state
            , File file
            , BpmnMessages bpmnSignalMessage
            , File newLocation
            , Message message) {
        // The state is updated before it is handed to the engine, so the variable written in the
        // next step already carries the new receipt.
        updateProcessState(recipientId, state, newLocation);
        triggerProcess(forkedProcess, state, file, bpmnSignalMessage, newLocation, message);
    }

    private void updateProcessState(String recipientId, ProcessState state, File newLocation) {

        // The comparison ignores case; for that recipient id the receipt is recorded under every
        // key of the state's message map, otherwise only under the given id.
        if (!"0-sedex-0".equalsIgnoreCase(recipientId)) {
            updateState(recipientId, state, newLocation);
        } else {
            Set<String> allRecipientsIds = state.getMessages().keySet();
            for (String mRecipientId : allRecipientsIds) {
                updateState(mRecipientId, state, newLocation);
            }
        }
    }

    private void triggerProcess(
            Execution forkedProcess
            , ProcessState state
            , File file
            , BpmnMessages bpmnSignalMessage
            , File newLocation
            , Message message) {

        try {
            // rollbackReceipt always throws, so when either check fails the variable is never set
            // and the message event is never fired.
            if (!isProcessEngineAvailable() || !isDatabaseAvailable()) {
                // roll back
                rollbackReceipt(file, newLocation, message, null);
            }
            getRuntimeService().setVariable(forkedProcess.getId(), "processState", state);

            log.debug("####### 6 #### inside continue process, OK {} - {}", state, file);
            getRuntimeService().messageEventReceived(bpmnSignalMessage.getName(), forkedProcess.getId());
        } catch (ProcessEngineException e) {
            // Rollback runs when a resource is down or the engine message contains "closed"; any
            // other engine failure is rethrown with the receipt left in its new location.
            if (!isProcessEngineAvailable() || !isDatabaseAvailable()
                    || e.getMessage().contains("closed")) {

                // roll back
                rollbackReceipt(file, newLocation, message, e);
            }
            throw e;
        }
    }

    /**
     * Moves the receipt from newLocation back to file and always ends in an exception:
     * IllegalStateException if the move fails, otherwise SmClientShutdownException wrapping the
     * engine error, which is null when called from the pre-check.
     */
    private void rollbackReceipt(File file, File newLocation, Message message, ProcessEngineException e) {
        try {
            FileUtils.moveFile(newLocation, file);
        } catch (IOException ex) {
            log.info("Move file in rollback receipt failed.", ex);
            throw new IllegalStateException("Move file in rollback receipt failed." , ex);
        }
        log.info("ProcessEngine is close. Receipt [{}] will be moved back from new location: {} to its original location: {}"
                , message
                , newLocation
                , file);
        throw new SmClientShutdownException("ProcessEngine is close. sedex receipt moved back to its original location", e);
    }

    private RuntimeService getRuntimeService() {
        return ProcessEngines.getDefaultProcessEngine(false).getRuntimeService();
    }

    /**
     * A receipt with a zip extension (any case) replaces the first element of the recipient's
     * pair, any other receipt replaces the second, and the other element is kept; for example pair
     * (a.zip, b.xml) with receipt c.xml becomes (a.zip, c.xml), and with no pair yet it becomes
     * (null, c.xml).
     */
    private void updateState(String recipientId, ProcessState state, File receipt) {

        Pair<File, File> pair = state.getProtocolReceipt(recipientId);
        if ("zip".equalsIgnoreCase(FilenameUtils.getExtension(receipt.getName()))) {
            state.addProtocolReceipt(recipientId, new Pair<>(receipt, pair != null ? pair.getSecond() : null));
        } else {
            state.addProtocolReceipt(recipientId, new Pair<>(pair != null ? pair.getFirst() : null, receipt));
        }
    }

    /**
     * Only the database is checked here; engine availability is not.
     */
    public boolean isRequiredResourcesAvailable() {
        return isDatabaseAvailable();
    }

    private boolean isProcessEngineAvailable() {
        boolean procEngineAvailable = Optional.ofNullable(ProcessEngines.getDefaultProcessEngine(false))
                .map(ProcessEngineServices::getRuntimeService)
                .isPresent();
        if(!procEngineAvailable) {
            log.warn("ProcessEngine not available");
        }
        return procEngineAvailable;
    }

    private boolean isDatabaseAvailable() {
        final String dbNotAvailableMsg = "DB not available";
        boolean dbAvailable;
        try {
            // A null lookup result counts as unavailable, just like an exception.
            dbAvailable = domainRepository.findByName("smclient") != null;
        }catch(Exception e) {
            log.error(dbNotAvailableMsg, e);
            dbAvailable = false;
        }
        if(!dbAvailable) {
            log.warn(dbNotAvailableMsg);
        }
        return dbAvailable;
    }
}
