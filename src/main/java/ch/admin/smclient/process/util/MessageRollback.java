/*
 * Moves a message that is held by a process back to a directory where it can be picked up again.
 * Received messages go to the adapter inbox and sent messages go to the smclient outbox. Each move
 * runs in a XADisk transaction session that first renames the file to a unique "retry_" name,
 * publishing an event that evicts the old path from caches, and then moves the file into the
 * target directory. After that, the message's temporary directory is deleted, but only if it lies
 * under the system temp directory. recreateEnvelope rebuilds and persists the envelope file,
 * parsing the message through the process's producer when no parsed document is cached.
 */
package ch.admin.smclient.process.util;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.process.event.RemoveFromAllCacheEvent;
import ch.admin.smclient.service.DomainParameters;
import ch.admin.smclient.service.ElmDomains;
import ch.admin.smclient.service.MessageHandler;
import ch.admin.smclient.service.MessageProducer;
import ch.admin.smclient.service.MessageProducerFactory;
import ch.admin.smclient.service.MessageRepository;
import ch.admin.smclient.service.repository.DirectoryRepository;
import ch.admin.smclient.util.file.DeleteDirectory;
import ch.admin.smclient.util.file.MoveToDirectory;
import ch.admin.smclient.util.file.TransactionalFileResource;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.xadisk.bridge.proxies.interfaces.Session;
import org.xadisk.filesystem.exceptions.FileAlreadyExistsException;
import org.xadisk.filesystem.exceptions.FileNotExistsException;
import org.xadisk.filesystem.exceptions.FileUnderUseException;
import org.xadisk.filesystem.exceptions.InsufficientPermissionOnFileException;
import org.xadisk.filesystem.exceptions.LockingFailedException;
import org.xadisk.filesystem.exceptions.NoTransactionAssociatedException;

@Component
public class MessageRollback {

	/**
	 * The logger for this class.
	 */
	private static final Logger log = LoggerFactory.getLogger(MessageRollback.class);

	@Autowired
	private MessageHandler messageHandler;
	@Autowired
	private DirectoryRepository directoryRepository;
	@Autowired
	private MessageRepository messageRepository;
	@Autowired
	private TransactionalFileResource transactionalFileResource;
	@Autowired
	private ApplicationContext context;

	private final MessageProducerFactory messageProducerFactory;

	/**
	 * Because the factory is injected lazily, resolving the real bean is deferred until
	 * getInstance is first called.
	 */
	public MessageRollback(@Lazy final MessageProducerFactory messageProducerFactory) {
		this.messageProducerFactory = messageProducerFactory;
	}

	/**
	 * Resolves the adapter inbox for the participant and domain, then delegates to the File
	 * overload.
	 */
	public void moveToAdapterInbox(final Message message, final String sedexId, final String processName, final Domain domain) {
		final File adapterInbox = directoryRepository.getAdapterInbox(sedexId, domain);
		moveToAdapterInbox(message, processName, adapterInbox);
	}

	public void moveToAdapterInbox(final Message message, final String processName, final File destination) {
		final File messageLocation = message.getMessageLocation();
		log.info("Message [{}] is receiving process '{}'. Moving back to adapter inbox {}", messageLocation.getAbsolutePath(),
				processName, destination.getAbsolutePath());
		try {
			// The rename and the move share one transaction session, and the rename must come
			// first because the move uses the new location.
			transactionalFileResource.executeInTransaction(session -> {
				final File newMessageLocation = renameMessage(session, message);
				new MoveToDirectory(newMessageLocation, destination).execute(session);
			});
			// For received messages, the message folder itself is the temporary directory. It is
			// deleted only after the move, and the message folder is then pointed at the inbox.
			final File containingTmpDirectory = new File(message.getFolder());
			deleteTmpDir(containingTmpDirectory);
			message.setFolder(destination.getAbsolutePath());
		} catch (final Exception e) {
			log.error("Failed while moving '{}' to '{}'", messageLocation.getAbsolutePath(), destination.getAbsolutePath(), e);
		}
	}

	private void deleteTmpDir(final File containingTmpDirectory) {
		//make sure it is the accepted system tmp directory
		if (!StringUtils.startsWith(containingTmpDirectory.getAbsolutePath(), FileUtils.getTempDirectory().getAbsolutePath())) {
			log.warn("tries to delete {}, please delete the corresponding process or clean up act_ru_event_subscr table.", containingTmpDirectory);
			return;
		}
		transactionalFileResource.executeInTransaction(session -> new DeleteDirectory(containingTmpDirectory).execute(session));
	}

	public void recreateEnvelope(final Message message, final String processName) {
		final MessageProducer messageProducer = messageProducerFactory.getInstance(processName);
		final File messageLocation = message.getMessageLocation();
		try {
			// MessageHandler derives the envelope file path from the message file location.
			final File envlFile = MessageHandler.createEnvelopeFileLocation(messageLocation);
			final Document parsedMessage = resolveParsedMessage(message, messageProducer);
			messageHandler.createEnvelopeFile(envlFile, parsedMessage, getEnvelopeParams(message));
			message.setEnvelope(envlFile);
			// Persisting stores the new envelope reference. A failure at any step is logged and
			// not rethrown.
			messageRepository.persist(message);
		} catch (final Exception e) {
			log.error("Unable to recreate the envelope for {}", message, e);
		}
	}

	public void moveToOutbox(final Message message, final String sedexId, final String processName, final Domain domain) {
		final File smclientOutbox = directoryRepository.getSmclientOutbox(sedexId, domain);
		moveToOutbox(message, processName, smclientOutbox);
	}


	public void moveToOutbox(final Message message, final String processName, final File destination) {
		final File messageLocation = message.getMessageLocation();
		log.info("Message [{}] is sending process '{}'. Moving back to outbox {}", messageLocation.getAbsolutePath(), processName, destination.getAbsolutePath());
		try {
			transactionalFileResource.executeInTransaction(session -> {
				final File newMessageLocation = renameMessage(session, message);
				new MoveToDirectory(newMessageLocation, destination).execute(session);
			});
			// Unlike the inbox case, this deletes the parent of the message folder and leaves the
			// message folder unchanged.
			final File containingTmpDirectory = new File(message.getFolder()).getParentFile();
			deleteTmpDir(containingTmpDirectory);
		} catch (final Exception e) {
			log.error("Failed while moving '{}' to '{}'", messageLocation.getAbsolutePath(), destination.getAbsolutePath(), e);
		}
	}

	public boolean isSendingProcess(String processName) {
		// valueOfProcessName selects the domain for the name. The process counts as sending when
		// the name equals that domain's send process name, ignoring case.
		DomainParameters domainParameters = DomainParameters.valueOfProcessName(processName);
		return domainParameters.getSendProcessName().equalsIgnoreCase(processName);
	}

	private File renameMessage(final Session session, final Message message) throws FileAlreadyExistsException, FileNotExistsException, FileUnderUseException,
			InsufficientPermissionOnFileException, LockingFailedException, NoTransactionAssociatedException, InterruptedException {
		final File oldMessageLocation = message.getMessageLocation();
		// The old path is evicted from caches before the rename, because afterwards the message
		// only reports its new location.
		removeFromCache(oldMessageLocation);
		// changeFileName mutates the message, so getMessageLocation now points at the new name;
		// the physical move on disk follows.
		changeFileName(message);
		final File newMessageLocation = message.getMessageLocation();
		log.info("Renaming message with id {} from {} to {}.", message.getMessageId(), oldMessageLocation, newMessageLocation);
		session.moveFile(oldMessageLocation, newMessageLocation);
		return newMessageLocation;
	}

	private void changeFileName(final Message message) {
		// The extension of the old name is kept. FilenameUtils returns an empty string when there
		// is none, and the new name then ends in a dot.
		final String extension = FilenameUtils.getExtension(message.getFileName());
		String elmMark = "";
		// In case of elm messages, the naming must be done accordingly
		if ("elm".equals(message.getMessageType())) {
			final String separator = "_";
			// ELM names get the subtype's naming-convention prefix, followed by MIXD and then SPLT
			// markers when the old name contained them. An old name with both markers gives
			// "<convention>_MIXD_SPLT_".
			elmMark = ElmDomains.fromSmcSubtype(message.getSubMessageType()).getFileNamingConvention() + separator;
			if (StringUtils.contains(message.getFileName(), "MIXD")) {
				elmMark = elmMark + "MIXD" + separator;
			}
			if (StringUtils.contains(message.getFileName(), "SPLT")) {
				elmMark = elmMark + "SPLT" + separator;
			}
		}
		// Builds "retry_" + ELM marker + message id + a UUID with hyphens turned into underscores
		// + "." + extension. The random UUID keeps repeated retries of the same message id
		// distinct.
		message.setFileName("retry_" + elmMark + message.getMessageId() + UUID.randomUUID().toString().replace('-', '_') + "." + extension);
	}

	private void removeFromCache(final File file) {
		context.publishEvent(new RemoveFromAllCacheEvent(file));
	}

	private Map<String, Object> getEnvelopeParams(final Message message) {
		final Map<String, Object> result = new HashMap<>();
		// The envelope date is the time of this rebuild.
		result.put("messageDate", new Date());
		result.put("messageId", message.getMessageId());
		return result;
	}

	private Document resolveParsedMessage(final Message message, final MessageProducer messageProducer) {
		Document parsedMessage = message.getParsedDocument();
		// A cached document is preferred. Otherwise the first message produced by parsing the file
		// is used, and any failure becomes a RuntimeException, which recreateEnvelope catches and
		// logs.
		if (parsedMessage == null) {
			try {
				final Message firstMessage = messageProducer.parseMessageToSend(message.getMessageLocation()).values().iterator().next();
				parsedMessage = firstMessage.getParsedDocument();
			} catch (final Exception e) {
				throw new RuntimeException("Unable to resolve parsed message while reverting received process. Affected message " + message, e);
			}
		}
		return parsedMessage;
	}

}
