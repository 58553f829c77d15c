/*
 * Moves message files into per-message temporary directories, parses them and starts or resumes
 * BPMN process instances on the process engine. On the send path, startSendProcess calls
 * moveToTemp, parses the messages, copies them into recipient subfolders, and then calls
 * startBpmnProcess and registerMessageIdentifier. On the receive path, startReceiveProcess calls
 * moveToTemp and parses the message, falling back to the envelope if needed. It then either
 * resumes a send process through the private continueProcess for protocol receipts, or starts a
 * receive process. Two in-memory maps keyed by MessageIdentifier cache the stored process
 * mappings; they share one lock object, are loaded lazily, and are reset to null to force a
 * reload. File moves run in TransactionalFileResource sessions so that copies and deletions commit
 * together, and an engine shutdown during a start hands the message to MessageRollback.
 */
package ch.admin.smclient.process.basic;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.MessageIdentifier;
import ch.admin.smclient.model.ProcessMapping;
import ch.admin.smclient.process.event.RemoveFromCacheEvent;
import ch.admin.smclient.process.util.BpmnMessages;
import ch.admin.smclient.process.util.MessageRollback;
import ch.admin.smclient.service.DomainParameters;
import ch.admin.smclient.service.DomainRepository;
import ch.admin.smclient.service.MessageHandler;
import ch.admin.smclient.service.MessageProducer;
import ch.admin.smclient.service.MessageProducerFactory;
import ch.admin.smclient.service.MessageRepository;
import ch.admin.smclient.service.ProcessMappingRepository;
import ch.admin.smclient.service.exceptions.SmClientShutdownException;
import ch.admin.smclient.service.repository.DirectoryRepository;
import ch.admin.smclient.service.repository.FileRepository;
import ch.admin.smclient.util.ZipTool;
import ch.admin.smclient.util.file.DeleteDirectory;
import ch.admin.smclient.util.file.FileOperation;
import ch.admin.smclient.util.file.FileUtils;
import ch.admin.smclient.util.file.TransactionalFileResource;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.operaton.bpm.engine.ProcessEngineException;
import org.operaton.bpm.engine.RuntimeService;
import org.operaton.bpm.engine.runtime.Execution;
import org.operaton.bpm.engine.runtime.ExecutionQuery;
import org.operaton.bpm.engine.runtime.ProcessInstance;
import org.operaton.bpm.engine.runtime.ProcessInstantiationBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;
import org.xadisk.bridge.proxies.interfaces.Session;
import org.xadisk.filesystem.exceptions.FileAlreadyExistsException;
import org.xadisk.filesystem.exceptions.FileNotExistsException;
import org.xadisk.filesystem.exceptions.InsufficientPermissionOnFileException;
import org.xadisk.filesystem.exceptions.LockingFailedException;
import org.xadisk.filesystem.exceptions.NoTransactionAssociatedException;

@Component("processBroker")
public class ProcessBroker {

    private static final Logger log = LoggerFactory.getLogger(ProcessBroker.class);

    /**
     * Files whose name ends with this extension get their name rewritten through
     * ZipTool.changeExtension in moveToTemp, using the extension the caller read from the same
     * file name.
     */
    public static final String RENAMED_EXT = ".smc";
    /**
     * Prefix for the randomly named copy made by moveToTemp and for the per-recipient copies made
     * by createSubFoldersForRecipients.
     */
    static final String DATA_FILE_PREFIX = "data_";

    // a single SecureRandom instance is kept and reused for all generated file names
    private static final Random random = new SecureRandom();

    /**
     * Not injected; it is built on first use by initTransactionTemplate and used only by
     * registerBpmnProcess.
     */
    private TransactionTemplate transactionTemplate;

    @Autowired
    private PlatformTransactionManager platformTransactionManager;

    @Autowired
    private MessageHandler messageHandler;

    @Autowired
    private ApplicationContext context;

    @Autowired
    private RuntimeService runtimeService;

    @Autowired
    private ProcessMappingRepository processMappingRepository;

    @Autowired
    private MessageRepository messageRepository;

    @Autowired
    private FileRepository fileRepository;

    @Autowired
    private DirectoryRepository directoryRepository;

    @Autowired
    private DomainRepository domainRepository;

    @Autowired
    private TransactionalFileResource transactionalFileResource;

    @Autowired
    private ProcessBrokerUpdateTrigger updateTrigger;

    @Autowired
    private MessageRollback messageRollback;

    @Autowired
    private MessageProducerFactory messageProducerFactory;

    /**
     * Monitor for processMap and bpmnProcessMap: every read, write, load and reset of either map
     * synchronizes on this object.
     */
    private final String synchroObjectForMap = "Synchro";

    // message identifier -> process id, lazily loaded from the process mapping repository
    private Map<MessageIdentifier, Long> processMap;

    /**
     * Message identifier to BPMN process instance id. Null means not loaded, so
     * getBpmnProcessIdFromMap reloads it from the repository; continueProcess sets it back to null
     * when a mapped instance no longer exists.
     */
    private Map<MessageIdentifier, String> bpmnProcessMap;

    public ProcessBroker() {
        log.info("Create new instance of ProcessBroker.");
    }

    /**
     * Creates the template once from the injected transaction manager; later calls reuse the same
     * instance.
     */
    private void initTransactionTemplate() {
        if (this.transactionTemplate == null) {
            this.transactionTemplate = new TransactionTemplate(platformTransactionManager);
        }
    }

    /**
     * Runs once the Spring Boot application is ready. initProcessMap only logs the stored
     * mappings, while initBpmnProcessMap actually fills bpmnProcessMap.
     */
    @EventListener
    public void initBackupJobs(ApplicationReadyEvent event) {
        log.info("The application is ready. Load the process map and bpmnProcessMap from database. Current event: {}", event);
        initProcessMap();
        initBpmnProcessMap();
    }

    public void startSendProcess(final String sedexId, final File zipFile, String processName) throws IOException {
        log.info(">>> Start the send process, processName: {}, sedexId: {}, zipFile: {}", processName, sedexId, zipFile);
        final long MOVING_TO_TEMP_START = System.currentTimeMillis();
        File messageLocation;
        try {
            String ext = FilenameUtils.getExtension(zipFile.getName());
            // moveToTemp copies the file into a fresh temp directory and deletes the original in
            // one file transaction. If it throws an IOException, this method returns without
            // starting anything and the original file stays where it is.
            messageLocation = moveToTemp(sedexId, processName, zipFile, ext);
        } catch (IOException e) {
            log.debug("Unable to read message from zipFile: {}", zipFile, e);
            return;
        }
        final long MOVING_TO_TEMP_END = System.currentTimeMillis();
        log.debug("Time spending from MOVING_TO_TEMP_START until MOVING_TO_TEMP_END: {}.", MOVING_TO_TEMP_END - MOVING_TO_TEMP_START);
        // The keys of this map become the recipientIds process variable in startBpmnProcess, and
        // each value is one message to send.
        Map<String, Message> messages = messageHandler.parseMessageToSend(messageLocation, processName);

        // mark the elm envelope with the sender sedexId
        DomainParameters domainParameters = DomainParameters.valueOfProcessName(processName);
        // For ELM only the first message in the map's iteration order gets the sender id set.
        if (domainParameters == DomainParameters.ELM) {
            Message firstMsg = (Message) CollectionUtils.get(messages.values(), 0);
            firstMsg.setSenderId(sedexId);
        }
        // Copies each message into a subfolder named after its recipient and points the message's
        // folder and fileName at that copy, so it must run before the process starts.
        createSubFoldersForRecipients(sedexId, messages);

        // start the process with the first message as main message
        Message message = messages.values().iterator().next();
        final Map<String, Object> initialVar = new HashMap<>(2);
        initialVar.put("originalFileName", zipFile.getName());
        // These two variables are what reprocessDueToProcessEngineClosed reads to put the file
        // back where it came from if the engine is shutting down.
        initialVar.put("originalFilePath", zipFile.getParentFile().getAbsolutePath());
        log.debug("Time spending from MOVING_TO_TEMP_END until before entering ProcessEngine: {}.", System.currentTimeMillis() - MOVING_TO_TEMP_END);
        try {
            // The parent of the moved file is the temp directory that moveToTemp created; it
            // becomes ProcessState.tempDir, which continueProcess later uses as the target for
            // receipts.
            ProcessInstance instance = this.startBpmnProcess(processName, messages, messageLocation.getParentFile(), message.getRecipientId(), message.getMandant(), initialVar);
            MessageIdentifier mi = new MessageIdentifier(message.getMessageId(), sedexId, processName);
            registerMessageIdentifier(mi, instance.getId());
        } catch (SmClientShutdownException ex) {
            log.warn("Start BPMN process failed,: {}", processName, ex);
            throw ex;
        }
        log.info(">>> Start the send process has finished, processName: {}, sedexId: {}, zipFile: {}", processName, sedexId, zipFile);
    }

    /**
     * Records the send message's identifier (message id, sedexId, process name) in the node-local
     * processMap against the started instance.
     */
    private void registerMessageIdentifier(final MessageIdentifier mi, String instanceId) {
        log.info("Register the message identifier: {}, instanceId: {}", mi, instanceId);
        registerInProcessMap(mi, Long.getLong(instanceId));
    }

    @Transactional
    public void startReceiveProcess(String sedexId, final File zipFile, final DomainParameters domainParameters) throws IOException {
        // A file that has already disappeared, for example one picked up twice, is skipped
        // quietly.
        if (!zipFile.exists()) {
            log.warn("Abort start the receive process for sedexId: {}. The zipFile does not exist: {}", sedexId, zipFile);
            return;
        }
        final long MOVING_TO_TEMP_START = System.currentTimeMillis();
        Map<String, Object> initialVar = new HashMap<>(2);
        initialVar.put("originalFileName", zipFile.getName());
        initialVar.put("originalFilePath", zipFile.getParentFile().getAbsolutePath());

        Message message;
        String ext = FilenameUtils.getExtension(zipFile.getName());
        File movedZipFile;
        try {
            // The receive process name is passed so that moveToTemp applies its receive-side
            // envelope handling and names the temp directory after it.
            movedZipFile = moveToTemp(sedexId, domainParameters.getReceiveProcessName(), zipFile, ext);
        } catch (IOException e) {
            log.debug("Unable to read message from file: {}", zipFile, e);
            return;
        }
        final long MOVING_TO_TEMP_END = System.currentTimeMillis();
        log.debug("Time spending from MOVING_TO_TEMP_START until MOVING_TO_TEMP_END: {}.", MOVING_TO_TEMP_END - MOVING_TO_TEMP_START);
        try {
            message = messageHandler.parseReceivedMessage(movedZipFile, domainParameters.getReceiveProcessName());
        } catch (IOException ex) {
            // the message could not be parsed, fall back to the envelope
            log.debug("Unable to parse message {} cause: {} (maybe header.xml is missing). Try to parse the envelope.", movedZipFile, ex.getMessage(), ex);
            // Applied to the moved file, createEnvelopeFileLocation gives the same path moveToTemp
            // copied the envelope to, if there was one.
            File envelope = MessageHandler.createEnvelopeFileLocation(movedZipFile);

            try {
                message = messageHandler.parseEnvelope(envelope);
                message.setMessageLocation(movedZipFile);
            } catch (IOException ioe) {
                // neither the message nor the envelope could be parsed
                log.debug("Unable to parse envelope file: {}, cause: {}", envelope, ioe.getMessage(), ioe);
                // The original parse exception is rethrown, not the envelope one, so the caller
                // sees why the message itself failed.
                throw ex;
            }
        }
        // Recipient and mandant always come from the local sedexId, whatever the parsed message or
        // envelope contained.
        message.setRecipientId(sedexId);
        message.setMandant(new Mandant(sedexId));
        log.debug("Time spending from MOVING_TO_TEMP_END until before entering ProcessEngine: {}.", System.currentTimeMillis() - MOVING_TO_TEMP_END);

        // A protocol receipt answers a message this node sent, so it resumes the waiting send
        // process instead of starting a new receive process.
        if (isProtocolReceipt(message, domainParameters)) {
            // if the map is empty, enforce a reload from the database
            synchronized (this.synchroObjectForMap) {
                // Only a loaded but empty map is reset, so the next registerInProcessMap reloads
                // it from the repository; a null map stays null.
                if (processMap != null && processMap.isEmpty()) {
                    this.processMap = null;
                }
            }

            // The receipt's sender is used as the recipient to correlate with, and the domain's
            // send process name selects the process mapping.
            continueProcess(message, message.getSenderId(), domainParameters.getSendProcessName());
        } else {
            Map<String, Message> messages = new HashMap<>();
            // The single entry is keyed by sender id, so the recipientIds and recipientId process
            // variables both carry the sender.
            messages.put(message.getSenderId(), message);
            try {
                this.startBpmnProcess(domainParameters.getReceiveProcessName(), messages, movedZipFile.getParentFile(), message.getSenderId(), message.getMandant(), initialVar);
            } catch (SmClientShutdownException e) {
                log.warn("Start the bpmn process failed because the application is shutdown.", e);
                // Unlike the send path, a shutdown here is swallowed after logging; rollback has
                // already happened inside startBpmnProcess.
                return;
            }
        }
    }

    private boolean isProtocolReceipt(final Message message, final DomainParameters domainParameters) {
        // The producer is selected by the receive process name even though the check is about
        // receipts to sent messages.
        MessageProducer messageProducer = messageProducerFactory.getInstance(domainParameters.getReceiveProcessName());
        return messageProducer.isProtocolReceipt(message);
    }

    @Transactional
    public void continueProcess(String sedexId, File file, final String processName) throws IOException {
        log.info("Continue the process, sedexId: {}, processName: {}, file: {}", sedexId, processName, file);
        // The receipt's own message id is used below to find which process the receipt belongs to.
        final Message message = messageHandler.parseReceipt(file);

        message.setMandant(new Mandant(sedexId));

        List<String> ids = new ArrayList<>();
        ids.add(message.getMessageId());
        List<ProcessMapping> mappings = processMappingRepository.findByMessageIds(ids);
        String correctProcessName = processName;
        // Example: with mappings named A and B for this id and processName a substring of B only,
        // B is chosen. With no match or no mappings, processName is kept. If several names contain
        // it, the last one in list order wins.
        if (mappings.size() == 1) {
            //It exists only one mapping for this messageId, we are using this one
            correctProcessName = mappings.get(0).getProcessName();

        } else {
            for (ProcessMapping processMapping : mappings) {
                if (processMapping.getProcessName().contains(processName))
                    correctProcessName = processMapping.getProcessName();
            }
        }

        // The receipt's recipientId is used for correlation with forked executions in the private
        // continueProcess.
        continueProcess(message, message.getRecipientId(), correctProcessName);
    }

    private void registerInProcessMap(final MessageIdentifier mi, Long instanceId) {
        // the map is loaded from the database on first use
        synchronized (this.synchroObjectForMap) {
            // The first registration loads every stored mapping; the entry put afterwards
            // overwrites any loaded entry with an equal identifier.
            if (this.processMap == null) {
                this.processMap = new HashMap<>();
                List<ProcessMapping> processMappings = processMappingRepository.findAll();
                for (ProcessMapping processMapping : processMappings) {
                    this.processMap.put(processMapping.getMessageIdentifier(), processMapping.getProcessId());
                }
            }

            log.info("Register process in processMap, mi: {}, instanceId: {}", mi, instanceId);
            this.processMap.put(mi, instanceId);
        }
    }

    /**
     * Only logs each stored mapping; processMap itself is left as it is and is filled lazily by
     * registerInProcessMap.
     */
    private void initProcessMap() {
        log.info("Init the process map.");
        synchronized (this.synchroObjectForMap) {
            List<ProcessMapping> processMappings = processMappingRepository.findAll();
            for (ProcessMapping processMapping : processMappings) {
                log.info("Found existing processMapping in repo, add to processMap: {}", processMapping);
            }
        }
    }

    private void initBpmnProcessMap() {
        log.info("Init the BPMN process map.");
        synchronized (this.synchroObjectForMap) {
            // An existing map is kept, and every stored mapping is put on top of it, so repository
            // values overwrite cached ones with equal identifiers.
            if (this.bpmnProcessMap == null) {
                this.bpmnProcessMap = new HashMap<>();
            }
            List<ProcessMapping> processMappings = processMappingRepository.findAll();
            for (ProcessMapping processMapping : processMappings) {
                log.info("Found existing processMapping in repo, add to bpmnProcessMap: {}", processMapping);
                this.bpmnProcessMap.put(processMapping.getMessageIdentifier(), processMapping.getBpmnProcessId());
            }
        }
    }

    /**
     * Reloads the whole map from the repository when it is null, then returns the cached BPMN
     * instance id, or null when the identifier has no mapping.
     */
    private String getBpmnProcessIdFromMap(final MessageIdentifier mi) {
        String processId;
        synchronized (this.synchroObjectForMap) {
            if (this.bpmnProcessMap == null) {
                this.bpmnProcessMap = new HashMap<>();
                List<ProcessMapping> processMappings = processMappingRepository.findAll();
                for (ProcessMapping processMapping : processMappings) {
                    this.bpmnProcessMap.put(processMapping.getMessageIdentifier(), processMapping.getBpmnProcessId());
                }
            }
            processId = this.bpmnProcessMap.get(mi);
            log.info("Found existing processId in bpmnProcessMap: {}", processId);
        }
        return processId;
    }

    @Transactional
    public void registerProcess(String messageId, String sedexId, Long processId, String processName) {
        // A null messageId registers nothing. The database row is written first, then the
        // node-local cache.
        if (messageId != null) {
            MessageIdentifier mi = new MessageIdentifier(messageId, sedexId, processName);
            // 1. Register in the database
            processMappingRepository.save(new ProcessMapping(mi, processId));

            // 2. Register in the map (this will be used only by this node)
            registerInProcessMap(mi, processId);
        }
    }

    @Transactional
    public void registerBpmnProcess(String messageId, String sedexId, final String processId, String processName) {
        if (messageId != null) {
            this.initTransactionTemplate();
            // The save and the cache update run in a TransactionTemplate callback. This applies a
            // transaction even when the method is called from inside this bean, as
            // startBpmnProcess does, where the @Transactional proxy is bypassed.
            this.transactionTemplate.execute(status -> {
                MessageIdentifier mi = new MessageIdentifier(messageId, sedexId, processName);
                // 1. Register in the database
                processMappingRepository.save(new ProcessMapping(mi, processId));

                // 2. Register in the map (this will be used only by this node)
                synchronized (this.synchroObjectForMap) {
                    // Only a loaded map is updated; a null map is left null, so the next lookup
                    // reloads it from the repository.
                    if (bpmnProcessMap != null) {
                        this.bpmnProcessMap.put(mi, processId);
                    }
                }
                return null;
            });
        } else {
            log.warn("No messageId provided. Skip register BPMN process in processMappingRepository.");
        }
    }

    @Transactional
    public void cancelProcess(String messageId, String sedexId, String processName) {
        List<String> ids = new ArrayList<>(1);
        ids.add(messageId); // There is only one message id !
        // Only messageId is used for the lookup. Every process instance mapped to it is deleted
        // with reason "cancel", including mappings of other process names.
        List<ProcessMapping> byMessageIds = processMappingRepository.findByMessageIds(ids);
        if (byMessageIds.size() > 1) {
            log.warn("More than one process will be canceled (messageId was {})", messageId);
        }

        for (ProcessMapping processMapping : byMessageIds) {
            String processId = processMapping.getBpmnProcessId();
            this.getRuntimeService().deleteProcessInstance(processId, "cancel");
        }
    }

    /**
     * Resumes the BPMN instance waiting for this message. It finds the signal to send, looks up
     * the instance by the reference message id, picks the waiting execution, moves the receipt
     * into the process temp directory and then fires the update trigger.
     */
    private void continueProcess(Message message, String recipientId, String processName) throws IOException {
        File file = message.getMessageLocation();
        log.info("continuing process... {}", message.getReferenceMessageId());
        DomainParameters domParam = DomainParameters.valueOfProcessName(processName);
        log.info("####### 1 #### inside continue process, domain {} - {}", domParam.getName(), file);
        Domain domain = domainRepository.findByName(domParam.getName());

        String sedexId = message.getMandant().getSedexId();
        // The signal name depends on where the file lies and on its domain; see
        // getSignalingBpmnMessage.
        BpmnMessages bpmnSignalMessage = getSignalingBpmnMessage(file, domain, sedexId);
        log.info("####### 2 #### inside continue process, sedexId {} - {}", sedexId, file);
        // The key uses the reference message id, which is the id of the message this file answers,
        // so it matches the identifier registered when that message's process started.
        MessageIdentifier mi = new MessageIdentifier(message.getReferenceMessageId(), sedexId, processName);
        log.info("####### 2b #### inside continue process, messageIdentifier {} - {}", mi, file);
        String processId = getBpmnProcessIdFromMap(mi);
        log.info("####### 2c #### inside continue process, processId {} - {}", processId, file);
        // The engine is queried only when a mapping exists; processInstance stays null otherwise.
        ProcessInstance processInstance = processId == null ? null : this.getRuntimeService().createProcessInstanceQuery().processInstanceId(processId).singleResult();
        log.info("####### 3 #### inside continue process, processInstance {} - {}", processInstance, file);

        // the mapped process instance no longer exists: drop the cached map so it is reloaded
        if (processInstance == null && processId != null) {
            // A mapping whose instance no longer exists is treated as not found, and the whole
            // cache is dropped so the next lookup reloads it from the repository.
            processId = null;
            synchronized (this.synchroObjectForMap) {
                this.bpmnProcessMap = null;
            }
        }
        // When processId is not null here, processInstance is also not null, so isEnded is only
        // called on an existing instance. In both cases the receipt file is deleted and nothing is
        // triggered.
        if (processId == null || processInstance.isEnded()) {
            if (processId == null) {
                log.info("i-0110 | The process for message with id {} (mandant: {}, process: {}) was not found! -- sedex receipt ignored...",
                        message.getReferenceMessageId(), sedexId, processName);
            } else {
                log.info("i-0111 | The process for message with id {} has already ended! -- cause is probably because you put in the same message twice", message.getReferenceMessageId());
            }
            transactionalFileResource.delete(file);
            return;
        }

        // several executions may wait for the message, prefer the one correlated to the recipient
        Execution forkedProcess = getMessageEvtSubscriptionQuery(bpmnSignalMessage, processId)
                .variableValueEquals("correlationRecipientId", recipientId)
                .singleResult();
        if (forkedProcess != null) {
            //continue the proper forked process
            log.debug("continuing forked process for recipientId {} - {}", recipientId, file);
        } else {
            //find the first one
            forkedProcess = getMessageEvtSubscriptionQuery(bpmnSignalMessage, processId).singleResult();
        }
        final Execution processToContinue = forkedProcess;
        // An instance with no execution subscribed to the signal cannot be resumed, so the receipt
        // is deleted.
        if (processToContinue == null) {
            // no execution waits for the message
            log.error("(SMCSUPPORT-1771) Process '{}' was not stored correctly in the DB. Please remove the message from the DB and send it again with a new messageId. Receipt '{}' will be deleted.", processId, file);
            transactionalFileResource.delete(file);
            return;
        }

        // The ProcessState stored by startBpmnProcess; its tempDir is where this receipt is moved.
        final ProcessState state = (ProcessState) getRuntimeService().getVariable(processToContinue.getId(), "processState");
        log.debug("####### 5 #### inside continue process, state {} - {}", state, file);
        String baseName = FilenameUtils.getBaseName(file.getName());
        String extension = FilenameUtils.getExtension(file.getName());

        // Example: receipt "r.xml" for recipient "R1" becomes tempDir/r_R1.xml, so receipts from
        // several recipients do not collide.
        final File newLocation = new File(state.getTempDir(), baseName + "_" + recipientId + "." + extension);

        try {
            // check if process can be continued
            if (!FileUtils.isFileWritable(file) || !updateTrigger.isRequiredResourcesAvailable()) {
                // process won't continue -> remove from cache
                context.publishEvent(new RemoveFromCacheEvent(file, mi.getSedexId(), domParam));
                return;
            }

            final File parentFile = file.getParentFile();
            // The move happens only when the domain expects a receipt and the temp directory still
            // exists. Otherwise the receipt is deleted, but the trigger below still runs.
            if (domParam.hasReceipt() && newLocation.getParentFile().exists()) {
                transactionalFileResource.executeInTransaction(session -> {
                    session.moveFile(file, newLocation);
                    // A source directory whose path contains "receive" is removed in the same
                    // session, so the move and the deletion commit together.
                    if (parentFile.toString().contains("receive")) {
                        new DeleteDirectory(parentFile).execute(session);
                    }
                });
            } else {
                log.debug("Domain '{}' doesn't need a receipt. Receipt '{}' will be deleted.", domParam.getName(), file);
                transactionalFileResource.delete(file);
            }
        } catch (Exception e) {
            log.warn("w-0209 unable to move file {} to {}, cause:", file, newLocation, e);
            // Example: if failed/r.xml exists the name becomes r_0.xml; if that exists too it
            // becomes r_0_1.xml, because each try appends to the previous name.
            if (file.exists()) {
                File failedDir = directoryRepository.getSmclientFailed(sedexId);
                File failed = new File(failedDir, file.getName());
                for (int i = 0; failed.exists(); i++) {
                    failed = new File(failedDir, FilenameUtils.getBaseName(failed.getName()) + "_" + i + "." + FilenameUtils.getExtension(failed.getName()));
                }
                transactionalFileResource.move(file, failed);
                log.info("file causing problems moved to {}", failed);
            }
        }

        // Reached after a successful move, a receipt deletion, or the failure handling above, but
        // not after the early returns.
        updateTrigger.triggerProcess(processToContinue, recipientId, state, file, bpmnSignalMessage, newLocation, message);
    }

    /**
     * Query for executions of the given instance that hold a message event subscription named
     * after the signal.
     */
    private ExecutionQuery getMessageEvtSubscriptionQuery(BpmnMessages bpmnSignalMessage, String processId) {
        return getRuntimeService().createExecutionQuery()
                .processInstanceId(processId)
                .messageEventSubscriptionName(bpmnSignalMessage.getName());
    }

    /**
     * An ELM zip lying under the adapter's failed-to-transmit directory (matched as a path
     * substring) signals a failed send; any other ELM zip signals a confirmed send; a zip in the
     * monitoring domain signals a monitoring answer; every other file signals a receipt.
     */
    private BpmnMessages getSignalingBpmnMessage(File file, Domain domain, String sedexId) {
        BpmnMessages defaultBpmnSignalMessage = BpmnMessages.RECEIPT_ARRIVED;
        if (isElmFile(file, domain)) {
            if (file.getAbsolutePath().contains(directoryRepository.getAdapterFailedToTransmit(sedexId, domain).getAbsolutePath())) {
                return BpmnMessages.ELM_SENT_FAILED;
            }
            return BpmnMessages.ELM_SENT_CONFIRMED;
        } else if (domain.getName().equals(DomainParameters.MONITORING.getName()) && ZipTool.isZipFile(file)) {
            return BpmnMessages.MONITORING_ANSWER_ARRIVED;
        } else {
            return defaultBpmnSignalMessage;
        }
    }

    private boolean isElmFile(File file, Domain domain) {
        // Requires both a zip file and a domain named ELM, compared case-insensitively.
        return ZipTool.isZipFile(file) && DomainParameters.ELM.getName().equalsIgnoreCase(domain.getName());
    }

    private File moveToTemp(final String sedexId, final String processName, final File zipFile, String ext) throws IOException {
        // create temporary dir
        File dir = File.createTempFile(processName, zipFile.getName());
        log.info("Created new temp file that will be deleted immediately as directory name for the moved file: {}", dir);
        //noinspection ResultOfMethodCallIgnored
        dir.delete();

        // Example: random value 42 and file "msg.zip" gives "data_42_msg.zip" for ELM and
        // "data_42msg.zip" for other domains.
        StringBuilder name = new StringBuilder(DATA_FILE_PREFIX + Math.abs(random.nextLong()));
        DomainParameters domainParameters = DomainParameters.valueOfProcessName(processName);
        if (domainParameters == DomainParameters.ELM) {
            name.append("_");
        }
        if (zipFile.getName().endsWith(RENAMED_EXT)) {
            name.append(ZipTool.changeExtension(zipFile.getName(), "." + ext));
        } else {
            name.append(zipFile.getName());
        }
        // relocate the file in temporary dir
        final File newLocation = new File(dir, name.toString());
        log.info("Start Process for {} and domain {} - Moving file from {} to {}", sedexId, domainParameters, zipFile, newLocation);
        // Envelope paths are derived from both the original and the new file location, so the
        // envelope travels next to the message.
        final File envelope = MessageHandler.createEnvelopeFileLocation(zipFile);
        final File newEnvelopeLocation = MessageHandler.createEnvelopeFileLocation(newLocation);
        // All steps run in one file transaction: the copies and the later deletions either all
        // commit or none do.
        transactionalFileResource.executeInTransaction(new FileOperation() {
            @Override
            public void execute(Session session) throws Exception {
                createDirectory(newLocation, session);
                session.copyFile(zipFile, newLocation);
                if (envelope.exists()) {
                    createDirectory(newEnvelopeLocation, session);
                    session.copyFile(envelope, newEnvelopeLocation);
                }
                // Only with resources available and a runtime service present is the original
                // deleted. Otherwise the temp directory with the copies is removed and the
                // original stays for a later attempt.
                if (updateTrigger.isRequiredResourcesAvailable() && getRuntimeService() != null) {
                    // A receive process of an envelope domain that waits for envelopes deletes the
                    // envelope outright; in every other case it is deleted only if the session
                    // still sees it.
                    if (domainParameters.getReceiveProcessName().equals(processName) && domainParameters.hasEnvelope() && fileRepository.isShouldWaitForEnvelope(sedexId)) {
                        session.deleteFile(envelope);
                    } else if (session.fileExists(envelope)) {
                        session.deleteFile(envelope);
                    }
                    log.debug("starting {} process for message '{}'", processName, newLocation.getName());
                    session.deleteFile(zipFile);
                } else {
                    // the process engine is not available: remove the copy, the original file stays
                    log.debug("ProcessEngine was already close. File stays in {}", zipFile);
                    new DeleteDirectory(newLocation.getParentFile()).execute(session);
                    log.error("ProcessEngine was already close. File stays in " + zipFile);
                }
            }

            // Creates the parent of location as a directory (the true flag) within the session
            // when it is not already a directory.
            public void createDirectory(File location, final Session session) throws FileAlreadyExistsException, FileNotExistsException, InsufficientPermissionOnFileException, LockingFailedException, NoTransactionAssociatedException, InterruptedException {
                File parent = location.getParentFile();
                if (!session.fileExistsAndIsDirectory(parent)) {
                    session.createFile(parent, true);
                }
            }
        });
        return newLocation;
    }

    public ProcessInstance startBpmnProcess(String processName, final Map<String, Message> messages,
                                            File tmpDir, String recipientId, Mandant owner, Map<String, Object> initialVariables) {
        log.info("Start the bpmn process for processName: {}", processName);
        // The first message of the map is the main one; its id is used for registration and
        // rollback.
        Message message = messages.values().iterator().next();
        try {

            ProcessState state = new ProcessState();
            state.setTempDir(tmpDir);
            state.setMessages(messages);
            ProcessInstantiationBuilder processInstantiationBuilder =
                    this.getRuntimeService().createProcessInstanceByKey(processName);

            if (message != null) {
                // The business key is the owner's sedexId, and the recipient variables let the
                // process fan out per recipient.
                processInstantiationBuilder.businessKey(owner.getSedexId());
                processInstantiationBuilder.setVariable("recipientIds", new ArrayList<>(messages.keySet()));
                processInstantiationBuilder.setVariable("recipientId", recipientId);
            }

            if (initialVariables != null) {
                processInstantiationBuilder.setVariables(initialVariables);
            }

            // Set after initialVariables so that a processState entry in them cannot replace this
            // state.
            processInstantiationBuilder.setVariable("processState", state);

            // start synchronously to get the instance id
            ProcessInstance bpmnProcessInstance = processInstantiationBuilder.executeWithVariablesInReturn();
            String processInstanceId = bpmnProcessInstance.getProcessInstanceId();

            log.info("Started the new BPMN process instance with processInstance: {}", processInstanceId);
            // An instance that already ended is neither registered nor given its id in the state.
            if (bpmnProcessInstance.isEnded()) {
                // no need to remember this process if it already ended
            } else {
                // The instance id is known only after the start, so it is put into the state and
                // the state is stored again.
                state.setBpmnProcessId(processInstanceId);
                registerBpmnProcess(message.getMessageId(), owner.getSedexId(), processInstanceId, processName);
                log.debug("processId is {}.message id {} has recipients: {}", processInstanceId, message.getMessageId(), Arrays.deepToString(messages.keySet().toArray()));
                // store the updated process state
                this.getRuntimeService().setVariable(processInstanceId, "processState", state);
            }
            log.info("Registered the BPMN process instance with processInstance: {}", processInstanceId);
            return bpmnProcessInstance;
        } catch (ProcessEngineException e) {
            // the engine is shutting down and the message is not stored yet: move it back to its original location
            if (!updateTrigger.isRequiredResourcesAvailable() && messageRepository.findByMessageId(message.getMessageId()) == null) {
                reprocessDueToProcessEngineClosed(initialVariables, message, processName);
                throw new SmClientShutdownException("ProcessEngine is closed. Message will be moved back to its original location.", e);
            } else {
                throw e;
            }
        }
    }

    /**
     * Sending processes move the file back to the outbox; receiving processes move it back to the
     * adapter inbox and recreate its envelope, based on the originalFilePath variable.
     */
    private void reprocessDueToProcessEngineClosed(Map<String, Object> initialVariables, Message message, String processName) {
        File originalPath = new File(initialVariables.get("originalFilePath").toString());
        log.debug("ProcessEngine is close. message [{}] will be moved back to its original location: {}",
                message.getMessageLocation().getAbsolutePath(), originalPath.getAbsolutePath());

        if (messageRollback.isSendingProcess(processName)) {
            log.info("Message {} is in the sending process. Moving back to outbox and removing the message.", message);
            messageRollback.moveToOutbox(message, processName, originalPath);
        } else {
            log.info("Message {} is in the receiving process. Moving back to adapter inbox and recreating the envelope.", message);
            messageRollback.moveToAdapterInbox(message, processName, originalPath);
            messageRollback.recreateEnvelope(message, processName);
        }
    }

    /**
     * Creates sub folders for each recipient of the messages.
     *
     * @param sedexId  the sedexId of the mandant
     * @param messages ,  message.folder != null;
     * @throws IOException if a message file cannot be copied
     */
    private void createSubFoldersForRecipients(String sedexId, final Map<String, Message> messages) throws IOException {
        for (Message message : messages.values()) {
            message.setMandant(new Mandant(sedexId));
            // A message without a parsed document ends the whole loop, so later messages keep
            // their folder and get no mandant set.
            if (message.getParsedDocument() == null) {
                return;
            }
            File file = new File(message.getFolder());
            String recipientId = message.getRecipientId();
            // Example: folder ".../pkg.zip", message id M1 and recipient R1 give working folder
            // pkg.zip/R1 and file "data_pkg_M1R1.zip"; there is no separator before the recipient
            // id.
            File workingFolder = new File(file, recipientId);
            // The result of mkdir is ignored, so an existing folder is simply reused.
            workingFolder.mkdir();
            StringBuilder fileName = new StringBuilder(DATA_FILE_PREFIX + FilenameUtils.removeExtension(file.getName()));
            String extension = FilenameUtils.getExtension(file.getName());

            // Adding the messageId to the file name, so it could be later identified
            if (!fileName.toString().contains(message.getMessageId())) {
                fileName.append("_" + message.getMessageId());
            }

            fileName.append(recipientId + "." + extension);
            String strFileName = fileName.toString();
            // The third argument keeps the file's last-modified date on the copy.
            org.apache.commons.io.FileUtils.copyFile(message.getMessageLocation(),
                    new File(workingFolder, strFileName), true);
            message.setFolder(workingFolder.getAbsolutePath());
            message.setFileName(strFileName);
        }
    }

    @Transactional
    public void continueElmProcess(String sedexId, File file, final String sendProcessName) {
        MessageProducer parser = messageProducerFactory.getInstance(sendProcessName);
        try {
            final Message message = parser.parseReceivedMessage(file);
            // The message answers itself, so the private continueProcess looks up the process
            // registered under this message's own id.
            message.setReferenceMessageId(message.getMessageId());
            // the mandant's sedexId is used in continueProcess
            message.setMandant(new Mandant(sedexId));
            continueProcess(message, message.getRecipientId(), sendProcessName);
        } catch (IOException e) {
            // Parse failures are logged and swallowed; no process is resumed and the file is left
            // untouched.
            log.info("unable to parse message {}: {}", file, e.getMessage());
            log.debug("unable to parse message", e);
        }
    }

    private RuntimeService getRuntimeService() {
        return runtimeService;
    }
}
