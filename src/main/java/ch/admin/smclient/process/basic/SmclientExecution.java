/*
 * Prototype-scoped wrapper around one engine DelegateExecution. It gives process steps typed
 * access to the ProcessState variable, the recipient's message and receipts, and the root
 * process's business key, definition name and domain. The ProcessState is read once in the
 * constructor. Methods that change it, such as removeSedexReceipt, act on that in-memory object,
 * and updateProcessState must be called to write it back as the "processState" variable. Lookups
 * through the root instance query the repository on every call.
 */
package ch.admin.smclient.process.basic;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Pair;
import ch.admin.smclient.service.DomainParameters;
import ch.admin.smclient.service.DomainRepository;
import ch.admin.smclient.service.MessageValidator;
import ch.admin.smclient.service.RepositoryVersionInfo;
import ch.admin.smclient.service.repository.DirectoryRepository;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import lombok.NonNull;

import org.apache.commons.io.FileUtils;
import org.operaton.bpm.engine.delegate.DelegateExecution;
import org.operaton.bpm.engine.delegate.Expression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class SmclientExecution {

    private static final Logger LOGGER = LoggerFactory.getLogger(SmclientExecution.class);

    private final DelegateExecution execution;
    private final ProcessState processState;
    
    @Autowired
    private DirectoryRepository directoryRepository;

    @Autowired
    private DomainRepository domainRepository;

    @Autowired
    private RepositoryVersionInfo repositoryVersionInfo;

    @Autowired
    private MessageValidator messageValidator;

    public SmclientExecution(@NonNull DelegateExecution execution) {
        LOGGER.info("Create new instance of SmclientExecution, execution: {}", execution);
        this.execution = execution;
        // Read once here; a later change of the variable by another step is not seen by this
        // instance.
        processState = (ProcessState) execution.getVariable("processState");
    }

    public void updateProcessState() {
        execution.setVariable("processState", processState);
    }

    public String getSedexId() {
        // The sedex id is the business key of the root process, so a subprocess reports its
        // parent's key.
        DelegateExecution rootProcessInstance = getRootProcessInstance(execution);
        return rootProcessInstance.getProcessBusinessKey();
    }

    public File getSedexReceipt(String recipientId) {
        Pair<File, File> pair = processState.getProtocolReceipt(recipientId);
        // The second element of the recipient's pair is the sedex receipt; null when no pair
        // exists.
        return pair != null ? pair.getSecond() : null;
    }

    public String getProcessName() {
        DelegateExecution rootProcessInstance = getRootProcessInstance(execution);
        // Runs a process definition query on every call and returns the definition's name.
        return rootProcessInstance.getProcessEngineServices()
                .getRepositoryService()
                .createProcessDefinitionQuery()
                .processDefinitionId(rootProcessInstance.getProcessDefinitionId())
                .singleResult()
                .getName();

    }

    public Domain getDomain() {
        String name = getProcessName();
        // The process name is mapped to DomainParameters and that entry's name is looked up, so
        // getDomain also costs a definition query.
        DomainParameters domainParams = DomainParameters.valueOfProcessName(name);
        return domainRepository.findByName(domainParams.getName());
    }

    public Message getMessage(String recipientId) {
        return processState.getMessage(recipientId);
    }

    public Message getMessage() {
        return getMessage(getRecipientId());
    }

    public String getRecipientId() {
        // The recipient id comes from the execution variable "recipientId", which the no-argument
        // getMessage and getProtocolReceipt rely on.
        return (String) getVariable("recipientId");
    }

    public boolean isSendProcess() {
        // The check is case-sensitive: a name containing "Send" but not "send" is not a send
        // process.
        return getProcessName().contains("send");
    }

    public void addReceiptToMessageIfNeeded(String recipientId, String result) throws IOException {
        ProcessState state = getProcessState();
        File receipt = getSedexReceipt(recipientId);

        File messageLocation = state.getMessage(recipientId).getMessageLocation();
        // Evaluated once because it queries the directory repository and the process definition.
        final boolean shouldAddSedexReceiptToMessage = shouldAddSedexReceiptToMessage();
        if(shouldAddSedexReceiptToMessage && messageLocation.getName().endsWith(".zip")) {
          //Add receipt to the zip-message
            if(messageLocation.exists() && receipt != null && receipt.exists()) {
                messageValidator.addProtocolRecieptToMessage(messageLocation, receipt);
            }else{
                LOGGER.info("invalid receipt {} can't be added to the message. Receipt not found", receipt);
            }
        }

        if (shouldAddSedexReceiptToMessage && !messageLocation.getName().endsWith(".zip")) {
            LOGGER.info("Can't add receipt to non-zip message");

            // Only for an "invalid" result, matched ignoring case, is the sedex receipt's content
            // logged, read as UTF-8.
            if (result.equalsIgnoreCase("invalid")) {
                LOGGER.info("invalid receipt: {}", FileUtils.readFileToString(getSedexReceipt(recipientId), StandardCharsets.UTF_8));
            }
        }
    }

    public void removeSedexReceipt(String recipientId) {
        // Remove sedex receipt and keep smclient-receipt only
        ProcessState state = getProcessState();
        File protocolReceipt = getProtocolReceipt(recipientId);
        File sedexReceipt = getSedexReceipt(recipientId);
        if(sedexReceipt != null && sedexReceipt.exists()) {
            sedexReceipt.delete();
        }
        // The pair keeps the protocol receipt and drops the sedex receipt; the change stays in
        // memory until updateProcessState is called.
        state.addProtocolReceipt(recipientId, new Pair<>(protocolReceipt, null));
    }

    public File getProtocolReceipt(String recipientId) {
        Pair<File, File> pair = processState.getProtocolReceipt(recipientId);
        return pair != null ? pair.getFirst() : null;
    }

    public File getProtocolReceipt() {
        return getProtocolReceipt(getRecipientId());
    }

    public String getExpressionValueAsString(Expression expr) {
        return (String) expr.getValue(execution);
    }

    public void setVariable(String variableName, Object value) {
        execution.setVariable(variableName, value);
    }

    public Object getVariable(String variableName) {
        return execution.getVariable(variableName);
    }

    public String getProcessInstanceId() {
        return execution.getProcessInstanceId();
    }

    public String getId() {
        return execution.getId();
    }

    private boolean shouldAddSedexReceiptToMessage() {
        // Both conditions must hold; the caller checks the ".zip" suffix, case-sensitive.
        boolean toAdd = directoryRepository.getShouldSedexReceiptBeAdded(getSedexId(), getDomain());

        return toAdd && isSendProcess();
    }

    private DelegateExecution getRootProcessInstance(DelegateExecution execution) {
        // Only one level is followed: the super execution is returned if present, otherwise the
        // current process instance, without climbing further up a deeper call chain.
        DelegateExecution currentProcessinstance = execution.getProcessInstance();
        Optional<DelegateExecution> superProcess = Optional.ofNullable(currentProcessinstance.getSuperExecution());

        return superProcess.orElse(currentProcessinstance);
    }

    protected void logRepositoryVersion() {
        String sedexId = getSedexId();
        String versionName = repositoryVersionInfo.getVersionName(sedexId);
        LOGGER.info("i-0130 | using repository: {} for mandant: {}", versionName, sedexId);
    }

    public DelegateExecution getExecution() {
        return execution;
    }

    public ProcessState getProcessState() {
        return processState;
    }

}
