/*
 * Deletes all messages of one sedex id up to a given date, together with their engine processes,
 * temp directories and process mappings. Message ids are collected first, then each mapping is
 * handled. A process whose business key is not the sedex id is skipped and keeps its mapping. A
 * process that cannot be loaded only loses its mapping. Otherwise the temp directory and the
 * process are removed, then the mapping. Finally the messages are deleted one by one and their
 * count is returned.
 */
package ch.admin.smclient.process;

import ch.admin.smclient.model.ProcessMapping;
import ch.admin.smclient.process.basic.ProcessState;
import ch.admin.smclient.process.util.ProcessCleanerHelper;
import ch.admin.smclient.service.MessageRepository;
import ch.admin.smclient.service.ProcessMappingRepository;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections.CollectionUtils;
import org.operaton.bpm.engine.ProcessEngines;
import org.operaton.bpm.engine.RuntimeService;
import org.operaton.bpm.engine.runtime.ProcessInstance;
import org.operaton.bpm.engine.runtime.VariableInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Transactional
public class MessageCleaner {

    private static final Logger log = LoggerFactory.getLogger(MessageCleaner.class);

    @Autowired
    private ProcessMappingRepository processMappingRepository;

    @Autowired
    private ProcessCleanerHelper processCleanerHelper;

    @Autowired
    private MessageRepository messageRepository;

    @Autowired
    private ApplicationContext context;

    /**
     * messageDate is required; sedexId is passed to the queries and compared with business keys as
     * given, including null.
     */
    public long cleanup(Date messageDate, String sedexId) {
        if(messageDate == null) {
            throw new IllegalArgumentException("messageDate cannot be null");
        }
        // The ids are fetched before anything is deleted, and their count is the return value.
        List<String> messageIds = messageRepository.getMessageIdsUntilDate(messageDate, sedexId);
        log.debug("Amount of messages that are fetched from the DB: {}, before sending the event.", messageIds.size());
        log.debug("Event has been sent");

        log.info("Start cleaning messages until {} for {}", messageDate, sedexId);

        List<ProcessMapping> processMappings = processMappingRepository.findByMessageUntilDate(messageDate, sedexId);
        if (!CollectionUtils.isEmpty(processMappings)) {
            for (ProcessMapping processMapping : processMappings) {
                String id = processMapping.getBpmnProcessId();

                try {
                    RuntimeService runtimeService = ProcessEngines.getDefaultProcessEngine().getRuntimeService();
                    try {
                        // singleResult gives null when no instance exists, so reading its business
                        // key then throws and the catch below drops the mapping.
                        ProcessInstance processInstance = runtimeService.createProcessInstanceQuery().processInstanceId(id)
                            .singleResult();
                        // it could be that a new message with the same id has been put into operaton
                        if(!Objects.equals(sedexId, processInstance.getBusinessKey())) {
                            // Skipping here leaves the mapping in place, because it no longer
                            // belongs to this sedex id's process.
                            continue;
                        }
                    } catch(Exception e) {
                        log.info("Exception while loading process {}: {}", id, e.getMessage());
                        log.debug("Exception while loading process {}", id, e);
                        processMappingRepository.remove(processMapping);
                        continue;
                    }

                    try {
                        // The temp directory is deleted only when the stored variable really is a
                        // ProcessState. The process itself is removed in either case.
                        VariableInstance variableInstance = runtimeService.createVariableInstanceQuery().processInstanceIdIn(id).variableName("processState").singleResult();
                        Object object = variableInstance.getValue();
                        if (object instanceof ProcessState) {
                            ProcessState state = (ProcessState) object;
                            File tempDir = state.getTempDir();
                            processCleanerHelper.deleteDir(tempDir);
                        }

                        log.debug("delete process {}", id);
                        processCleanerHelper.removeProcess(id);
                    } catch(Exception e) {
                        // the cleaning continues if the process cannot be deleted
                        log.info("Exception while deleting process {}: {}", id, e.getMessage());
                        log.debug("Exception while deleting process {}", id, e);
                    }

                    // delete mapping even if an exception was caught
                    processMappingRepository.remove(processMapping);
                } catch (Exception e) {
                    // The method declares no checked exceptions, so only unchecked ones reach this
                    // point. Rethrowing one ends the cleanup and, by Spring's default rule for
                    // @Transactional, rolls the transaction back.
                    log.info("Exception while deleting process {}: {}", id, e.getMessage());
                    log.debug("Exception while deleting process {}", id, e);
                    throw e;
                }
            }
        }

        // the message is deleted within the same transaction as the process mapping
        if (!CollectionUtils.isEmpty(messageIds)) {
            // the messages are deleted one by one
            for (String messageId : messageIds) {
                try {
                    // A failing delete is rethrown, so the transaction is rolled back.
                    messageRepository.delete(messageId, sedexId);
                } catch(Exception e) {
                    log.info("Exception while deleting message {}: {}", messageId, e.getMessage());
                    log.debug("Exception while deleting message {}", messageId, e);
                    throw e;
                }
            }
        }

        log.info("successfully cleaned messages until {} for {}", messageDate, sedexId);

        // Equals the number of ids found, because any failing delete ends the method with an
        // exception before this point.
        return messageIds.size();
    }
}
