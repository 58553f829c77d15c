/*
 * Gives BPMN service tasks a shared set of injected services and a way to wrap the engine's
 * DelegateExecution in a SmclientExecution obtained from the Spring context. Subclasses call
 * smcExecution at the start of their handlers and then read the message, domain and process data
 * from the returned wrapper.
 */
package ch.admin.smclient.process.basic;

import ch.admin.smclient.service.DomainRepository;
import ch.admin.smclient.service.postfach.MailboxService;
import ch.admin.smclient.service.repository.DirectoryRepository;
import ch.admin.smclient.util.file.TransactionalFileResource;

import org.operaton.bpm.engine.delegate.DelegateExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Base class for BPMN service tasks. Provides the commonly used services and creates a
 * {@code SmclientExecution} from the operaton {@link DelegateExecution}.
 */
public abstract class AbstractBpmnAction {

    private final Logger LOGGER = LoggerFactory.getLogger(getClass());
    @Autowired
    protected TransactionalFileResource txfileResource;
    @Autowired
    protected MailboxService mailbox;
    @Autowired
    protected DirectoryRepository directoryRepository;
    @Autowired
    protected DomainRepository domainRepository;
    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Hands the execution to getBean as a creation argument, so the SmclientExecution bean
     * definition must accept it in its constructor or factory method.
     */
    protected SmclientExecution smcExecution(DelegateExecution execution) {
        LOGGER.info("Create new instance of SmclientExecution, current delegate execution: {}", execution);

        return applicationContext.getBean(SmclientExecution.class, execution);
    }

}
