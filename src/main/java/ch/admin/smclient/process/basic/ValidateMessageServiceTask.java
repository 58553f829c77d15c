/*
 * Validates the message of a BPMN execution, chosen by a message-type name, and turns the outcome
 * into a transition name: valid, invalid or info. execute dispatches to one of four validation
 * routines. For grouped archives it then also checks the group's recipients. It stores the final
 * name in a process variable and throws a BpmnError when the name is invalid. The routines share
 * the execution's ProcessState, writing status code and error text into it, and they report
 * failures through error XML files written by MessageHandler. The ECH0058V4 and ELM routines
 * collect those files and add them to the message archive only after the archive has been read and
 * closed.
 */
package ch.admin.smclient.process.basic;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.GroupedMessageAudit;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.process.util.BpmnErrorCodes;
import ch.admin.smclient.service.DomainParameters;
import ch.admin.smclient.service.MessageContentHandler;
import ch.admin.smclient.service.MessageHandler;
import ch.admin.smclient.service.MessageRepository;
import ch.admin.smclient.service.MessageValidator;
import ch.admin.smclient.service.StatusCode;
import ch.admin.smclient.service.ValidationResult;
import ch.admin.smclient.service.repository.FileRepository;
import ch.admin.smclient.util.ZipTool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.operaton.bpm.engine.delegate.BpmnError;
import org.operaton.bpm.engine.delegate.DelegateExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.xadisk.bridge.proxies.interfaces.Session;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@Component
public class ValidateMessageServiceTask extends AbstractBpmnAction implements UseCaseDelegate {
	
	private static final Logger log = LoggerFactory.getLogger(ValidateMessageServiceTask.class);
	
	protected static final String INFO_TRANSITION_NAME = "info";
	protected static final String INVALID_TRANSITION_NAME = "invalid";
	protected static final String VALID_TRANSITION_NAME = "valid";
	
	/**
	 * Name of the process variable that holds the final transition name; execute writes it before
	 * handleResult can throw, so it is also written on the invalid path.
	 */
	protected static final String VALIDATION_RESULT = "Validation_RESULT";
	
	/**
	 * The constant names are parsed with valueOf from the type argument, so renaming one breaks
	 * every caller that passes the old name. PROTOCOL_RECEIPT is validated like a monitoring answer.
	 */
	public static enum MessageType {
		MESSAGE_SEND,
		MESSAGE_RECEIVED,
		RECEIPT,
		PROTOCOL_RECEIPT, 
		ECH0058V4_SEND,
		ECH0058V4_RECEIVED,
		ECH0058V4_MONITORING_ANSWER, ELM_RECEIVED, ELM_SEND
	}

	/**
	 * Persists a grouped message once its subject has been filled in, and the GroupedMessageAudit
	 * records of each checked ECH0058V4 entry.
	 */
	@Autowired
	private MessageRepository messageRepository;
	/**
	 * Only read for the default locale of a sedex id, when a grouped message needs a subject.
	 */
	@Autowired
	private FileRepository fileRepository;
	@Autowired
	private MessageHandler messageHandler;
	@Autowired
	private MessageValidator validator;
	
	/**
	 * Looks up the label in the screen-labels bundle for the sedex id's default locale. If the
	 * bundle or the key is missing, the MissingResourceException is caught and the fixed German
	 * text is returned instead.
	 */
	private String getGroupedMessageSubject(SmclientExecution smce){
		try {
			String locale = fileRepository.getDefaultLocale(smce.getSedexId());
			return ResourceBundle.getBundle("screen-labels", Locale.forLanguageTag(locale)).getString("listmsgs.groupedMsgSubject");
		}
		catch (MissingResourceException e) {
			return "Sammelmeldung";
		}
	}
	
    @Override
	public void execute(DelegateExecution execution, String type) throws Exception {
		log.debug("validating message of type: {}", type);
		SmclientExecution smce = smcExecution(execution);
		String recipientId = smce.getRecipientId();
		
		// valueOf throws IllegalArgumentException for a name that matches no constant, and
		// NullPointerException for null, before any validation runs.
		MessageType messageType = MessageType.valueOf(type);
		DomainParameters domainParameters = DomainParameters.valueOfProcessName(smce.getProcessName());

		String result;
        smce.logRepositoryVersion();
		switch (messageType) {
			case MESSAGE_SEND:
				result = validateMessage(recipientId, true, domainParameters, smce);
				break;
			case MESSAGE_RECEIVED:
				result = validateMessage(recipientId, false, domainParameters, smce);
				break;
			case RECEIPT:
				// The receipt result is already a transition name, and it is passed on as is when
				// the receipt is attached; an INFORMATION receipt yields info, which handleResult
				// lets through.
				result = validateReceipt(recipientId, smce);
				//Attach Receipt 
				smce.addReceiptToMessageIfNeeded(recipientId, result);
				break;
			case ECH0058V4_SEND:
			case ECH0058V4_RECEIVED:
			case ECH0058V4_MONITORING_ANSWER:
			case PROTOCOL_RECEIPT:
				// The ECH0058V4 routine returns the marker all valid rather than a transition
				// name, so it is mapped here; any other value, including invalid from an
				// unreadable zip, becomes invalid.
				result = validateEch58v4Message(recipientId, smce);
				result = "all valid".equals(result)?VALID_TRANSITION_NAME:INVALID_TRANSITION_NAME;
				break;
			case ELM_RECEIVED:
				result = validateElmMessage(recipientId, false, smce);
				break;
			case ELM_SEND:
				result = validateElmMessage(recipientId, true, smce);
				break;
			default:
				throw new IllegalArgumentException("unknown message type");
		}
		Message message = smce.getMessage();
		// Receipts skip the grouped check. For other types a failing recipient check turns a valid
		// result into invalid, but an invalid result is never turned back into valid.
		if(messageType != MessageType.RECEIPT && ZipTool.isGroupedMessage(message.getMessageLocation())){
			if(this.handleGroupedMessage(message,smce).isError()) {
				// grouped message with invalid recipients
				result = convertToTransitionName(false);
			}
		}
		
		setExecutionResult(result, smce);
		handleResult(result, messageType);
	}
	
	/**
	 * Only invalid throws; valid and info return normally. Receipt failures raise
	 * SEDEX_RECEIPT_ERROR, and every other type raises VALIDATION_ERROR.
	 */
	private void handleResult(String result, MessageType messageType) {
		if (isError(result)) {
			switch (messageType) {
			case RECEIPT:
				throw new BpmnError(BpmnErrorCodes.SEDEX_RECEIPT_ERROR);

			default:
				throw new BpmnError(BpmnErrorCodes.VALIDATION_ERROR);
			}
		}
	}
	private boolean isError(String result) {
		return INVALID_TRANSITION_NAME.equals(result);
	}

	private void setExecutionResult(String result, SmclientExecution smce) {
		smce.setVariable(VALIDATION_RESULT, result);
	}

	
	
	/**
	 * Gives a null or empty subject the localized label and persists it before validating the
	 * group's recipients. On error, the status code and its message are saved into ProcessState
	 * with updateProcessState, and an error XML is written with the _group argument; the caller
	 * only reads isError on the returned result.
	 */
	private ValidationResult handleGroupedMessage(Message message, SmclientExecution smce) throws Exception {
		if(StringUtils.isEmpty(message.getSubject())){
			message.setSubject(getGroupedMessageSubject(smce));
			messageRepository.persist(message);
		}
		
		ValidationResult validationResult = validator.validateGroupedMessageRecipients(smce.getSedexId(),message);
	
		if(validationResult.isError()){
			log.error("Invalid grouped message {}", message.getMessageId());
			
			//save error
			ProcessState state = smce.getProcessState();
			state.setStatusCode(validationResult.getStatusCode());
			state.setErrorText(validationResult.getStatusCode().getMessage());
			smce.updateProcessState();
			
			//create errorXml file
			messageHandler.createErrorXml(message, validationResult, null, "_group");
		}
		return validationResult;
	}


	/**
	 * Classifies the sedex receipt of the recipient. convertReceiptTypeToTransitionName maps
	 * SUCCESS to valid, INFORMATION to info, and ERROR, FATAL and any other type to invalid.
	 */
	private String validateReceipt(String recipientId, SmclientExecution smce) throws Exception {
		File message = smce.getSedexReceipt(recipientId);
		
		ProcessState state = smce.getProcessState();

		MessageValidator.ReceiptType result = validator.isPositiveReceipt(message);
		String bpmnVarIsInfo = "isInfoReceipt";
		// Reset first, so that only an INFORMATION receipt in this run leaves isInfoReceipt true.
		smce.setVariable(bpmnVarIsInfo, false);
		
		switch (result) {
			case SUCCESS: 
				// positive receipt, nothing to do
				break;
			case ERROR: 
			case FATAL: 
				state.setErrorText("negative receipt received");
				// A negative receipt gets an error XML with GENERAL_ERROR, built from the
				// recipient's message and the text just set.
				messageHandler.createErrorXml(state.getMessage(recipientId), StatusCode.GENERAL_ERROR, state.getErrorText());
				break;
			case INFORMATION: 
				state.setErrorText("information receipt received");
				smce.setVariable(bpmnVarIsInfo, true);
				// An information receipt is removed from the execution and produces no error XML.
				smce.removeSedexReceipt(recipientId);
				break;
			default: 
				state.setErrorText("unknown receipt received");
				messageHandler.createErrorXml(state.getMessage(recipientId), StatusCode.GENERAL_ERROR, state.getErrorText());
				break;
		}
		
		return convertReceiptTypeToTransitionName(result);
	}

	/**
	 * Runs the validator's message check and, only if that passes, the attachment-reference check
	 * on the archive. If ProcessState then has no parsed document, a pass is downgraded to
	 * GENERAL_ERROR. The final status code and its text are stored in ProcessState, and the pass
	 * or fail maps to valid or invalid.
	 */
	private String validateMessage(String recipientId, boolean forSending, DomainParameters domainParameters, SmclientExecution smce) throws Exception {
		ProcessState state = smce.getProcessState();
		Message message = state.getMessage(recipientId);

		// validate
		ValidationResult validationResult = validator.validateMessage(smce.getSedexId(), forSending, message, domainParameters);
		if (StatusCode.NO_ERROR == validationResult.getStatusCode()) {
			File messageLocation = message.getMessageLocation();
			MessageContentHandler msgContentHandler;
			// The zip is closed as soon as the content handler is built; the attachment check then
			// gets the file location along with the handler.
			try (ZipFile zip = new ZipFile(messageLocation)) {
				msgContentHandler = new MessageContentHandler(zip);
			}
			StatusCode sc = validator.checkAttachmentReferences(smce.getSedexId(),msgContentHandler,messageLocation);
			// The reference check's status replaces the earlier result, so only NO_ERROR here
			// keeps the message valid.
			validationResult = (sc == StatusCode.NO_ERROR) ? ValidationResult.noError() : ValidationResult.error(sc);
		}

		//post-processing on validationResult
		if(validationResult.getStatusCode() == StatusCode.NO_ERROR && state.getParsedDocument() == null) {
			//validation may not have reported an error, but the xml could not be parsed
			log.info("i-123 | could not parse message {} due to invalid xml", message.getMessageId());
			validationResult = ValidationResult.error(StatusCode.GENERAL_ERROR);
		}
		if(validationResult.getStatusCode() != StatusCode.NO_ERROR){
			// The error text passed here is whatever ProcessState held before this method sets it
			// below.
			messageHandler.createErrorXml(message, validationResult, state.getErrorText());
			
			log.info("i-121 | failing message {} because of error '{}'", message.getMessageId(), validationResult.getStatusCode().getMessage());
		}
		
		// save validation result
		state.setStatusCode(validationResult.getStatusCode());
		state.setErrorText(validationResult.getStatusCode().getMessage());
		
		return convertToTransitionName(validationResult.getStatusCode() == StatusCode.NO_ERROR);
	}

	/**
	 * Validates each non-attachment entry of an ECH0058V4 archive on its own, recording an audit
	 * for each checked entry and an error XML for each failing one. When shouldMessageBeValidated
	 * is false the loop is skipped, entryNumber stays 0, and the outcome depends only on the
	 * message's existing invalid list.
	 */
	private String validateEch58v4Message(String recipientId, SmclientExecution smce) throws IOException {

		ProcessState state = smce.getProcessState();

		Message message = state.getMessage(recipientId);

		File messageLocation = message.getMessageLocation();
		log.info("[validateEch58v4Message] Validating {} [{}] for mandant {}", message.getMessageId(), message.getMessageLocation(), message.getMandant().getSedexId());
		int entryNumber = 0;
		List<File> errorXmls = new ArrayList<File>();
		ZipFile zip;
		try {
			zip = new ZipFile(messageLocation);
		} catch (IOException e) {
			log.error("Unable to read zipFile {}", messageLocation, e);
			// An unreadable archive ends validation at once as invalid, with no state update and
			// no error XML.
			return INVALID_TRANSITION_NAME;
		}

		try {

			Enumeration<? extends ZipArchiveEntry> entries = zip.getEntries();
			String sedexId = smce.getSedexId();
			boolean isGrouped = ZipTool.isGroupedMessage(messageLocation);
			if(validator.shouldMessageBeValidated(sedexId, messageLocation, message.getMessageType(), message.getSubMessageType(), smce.getDomain())) {

			boolean hasAttachments = !ZipTool.getAttachmentEntries(messageLocation).isEmpty();
			// Audits from an earlier run of this message are deleted first, so a repeated
			// validation leaves no duplicates; the new audits are persisted only after the whole
			// loop.
			messageRepository.deleteGroupedMessageAuditByMsg(message);
			List<GroupedMessageAudit> groupAudits = new ArrayList<>();
			while (entries.hasMoreElements()) {
				ValidationResult validationResult = ValidationResult.noError();
				ZipArchiveEntry entry = entries.nextElement();
				// ignore attachments
				if (!entry.getName().contains("attachments")) {
					// The counter also counts entries that are later skipped, such as error or
					// header XML entries and entries whose content handler cannot be built.
					entryNumber++;
					boolean hasInternalAttachments = hasAttachments && !ZipTool.getAttachmentEntries(messageLocation, entry.getName()).isEmpty();
					MessageContentHandler msgContentHandler;
					try {
						msgContentHandler = new MessageContentHandler(zip, entry);
					} catch (IOException ioe) {
						// Only a parse failure, an IOException caused by a SAXException, marks the
						// entry invalid and writes an error XML with a placeholder internal
						// message; any other read failure skips the entry without marking it.
						if (ioe.getCause() instanceof SAXException) {
							Message internalMessage = createDummyInternalMessage(message);

							List<String> errors = new ArrayList<String>(1);
							errors.add(ioe.getCause().getMessage());

							message.getInvalidMessages().add(entry.getName());
							try {
								messageHandler.createErrorXml(message, ValidationResult.error(StatusCode.INVALID_MESSAGE, errors),
										"inside message " + message.getMessageId(), internalMessage, ZipTool.getMessageSuffix(entry.getName()), errorXmls);
							} catch (Exception e) {
								throw new IOException(e);
							}
						}
						continue;
					}
					// set message subject for the first messages
					if (entryNumber == 1) {
						if(!isGrouped) {
							message.setSubject(msgContentHandler.getSubject());
						}
						message.setAction(msgContentHandler.getAction());
						message.setSubMessageType(msgContentHandler.getSubMessageType());
					}
					// Error and header XML entries are skipped after being counted and get no
					// audit. Example: one failing message XML plus one header XML gives
					// entryNumber 2 and one invalid name, so the result is PARTIALLY_VALID.
					if (entry.getName().contains(StatusCode.MessageType.ERROR_XML_NAME.getFileNameNoSuffix())) {
						log.warn("message {} contains an error xml '{}'", messageLocation.getName(), entry.getName());
						continue;
					} else if (entry.getName().contains(StatusCode.MessageType.HEADER_XML_NAME.getFileNameNoSuffix())) {
						log.warn("message {} contains an header xml '{}'", messageLocation.getName(), entry.getName());
						continue;
					} else if (!entry.getName().contains(StatusCode.MessageType.MESSAGE_XML_NAME.getFileNameNoSuffix())) {
						validationResult = ValidationResult.error(StatusCode.MISSING_MESSAGE);
					}

					// check if message is valid
					if (StatusCode.NO_ERROR == validationResult.getStatusCode()) {
						try (InputStream is = zip.getInputStream(entry)) {
							InputSource inputSource = new InputSource(is);
							validationResult = validator.checkValidFile(sedexId, inputSource, entry.getName());
						}
					}

					// check attachment references
					if (StatusCode.NO_ERROR == validationResult.getStatusCode() 
							&& (hasInternalAttachments || !msgContentHandler.getAttachments().isEmpty())) {
						
						// The reference check runs only for an entry that is still valid and that
						// has attachment entries of its own in the archive or lists attachments in
						// its content.
						StatusCode sc = validator.checkAttachmentReferences(sedexId, msgContentHandler, messageLocation, entry.getName());
						validationResult = (sc == StatusCode.NO_ERROR) ? ValidationResult.noError() : ValidationResult.error(sc);
					}
					// save validation result
					state.setStatusCode(validationResult.getStatusCode());
					// ProcessState is overwritten for each entry, so after the loop it holds the
					// status of the last checked entry; convertToTransitionName then replaces the
					// error text if any name is invalid.
					state.setErrorText(validationResult.getStatusCode().getMessage());

					if (state.getStatusCode() != StatusCode.NO_ERROR) {
						log.info("i-121 | failing message {}/{} because of error '{}'", messageLocation.getName(), entry.getName(), state.getStatusCode().getMessage());
					}

					String internalMessageId = msgContentHandler.getMessageId();

					// Every checked entry gets an audit with its own message id and status text,
					// valid ones included.
					GroupedMessageAudit groupedMessageAudit = new GroupedMessageAudit(message,internalMessageId);
					groupedMessageAudit.setErrorText(validationResult.getStatusCode().getMessage());
					groupAudits.add(groupedMessageAudit);
										
					if (state.getStatusCode() != StatusCode.NO_ERROR) {

						// in-memory message built from the information in the zip entry
						Message internalMessage = new Message();
						// The error XML describes the failing entry through an in-memory message
						// with that entry's own ids, and the entry name goes into the parent's
						// invalid list, which decides the result.
						internalMessage.setMessageId(internalMessageId);
						internalMessage.setRecipientId(msgContentHandler.getRecipientId());
						internalMessage.setMessageType(msgContentHandler.getMessageType());
						internalMessage.setSenderId(msgContentHandler.getSenderId());
						
						message.getInvalidMessages().add(entry.getName());
						try {
							messageHandler.createErrorXml(message, validationResult, "inside message " + message.getMessageId(), internalMessage, ZipTool.getMessageSuffix(entry.getName()), errorXmls);
						} catch (Exception e) {
							throw new IOException(e);
						}
					}
				}
			}
			persistGroupAudit(groupAudits);
			}
		} finally {
			IOUtils.closeQuietly(zip);
		}
		// Error XMLs are added only after the finally block has closed the reading ZipFile on the
		// same archive.
		addErrorXmlsToZip(messageLocation, errorXmls);

		// The message, now carrying subject, action, sub type and invalid names, is put back into
		// the state before the state is saved.
		state.setMessage(recipientId, message);
		smce.updateProcessState();
		log.info("[validateEch58v4Message] Validated {} [{}]", message.getMessageId(), message.getMessageLocation());
		return convertToTransitionName(entryNumber, message.getInvalidMessages(), state);
	}

	/**
	 * Placeholder for an entry that failed to parse: sender and type come from the parent, and the
	 * id is a fixed marker because no id could be read.
	 */
	private Message createDummyInternalMessage(Message parentMessage) {
		Message internalMessage = new Message();
		internalMessage.setSenderId(parentMessage.getSenderId());
		internalMessage.setMessageType(parentMessage.getMessageType());
		internalMessage.setMessageId("messageNotParse-messageIdUnknown");
		return internalMessage;
	}

	private void persistGroupAudit(List<GroupedMessageAudit> groupAudits) {
		for(GroupedMessageAudit ga : groupAudits){
			messageRepository.persist(ga);
		}
		groupAudits.clear();
	}
	
	/**
	 * Adds the error files to the archive first, then deletes them inside one XADisk session
	 * transaction, so no file is deleted before the add step has returned.
	 */
	private void addErrorXmlsToZip(File messageLocation, final List<File> errorXmls) throws IOException {
		ZipTool.addFilesToZip(messageLocation, true, errorXmls.toArray(new File[] {}));

		txfileResource.executeInTransaction((Session session) -> {
                for (File errorXml : errorXmls) {
                    //only now can we delete the error xml
                    session.deleteFile(errorXml);
                }
		});
	}	

	/**
	 * Returns all valid when no name is invalid; otherwise it returns invalid and sets the error
	 * text. Example: 3 counted and 3 invalid gives INVALID_MESSAGE; 3 counted and 1 invalid gives
	 * PARTIALLY_VALID.
	 */
	private String convertToTransitionName(int entryNumber, List<String> invalidMessages, ProcessState state) {
		if (invalidMessages.size() == 0) {
			return "all valid";
		} else if (entryNumber == invalidMessages.size()) {
			// all invalid
			state.setErrorText(StatusCode.INVALID_MESSAGE.getMessage());
			return INVALID_TRANSITION_NAME;
		} else {
			state.setErrorText(StatusCode.PARTIALLY_VALID.getMessage());
			return INVALID_TRANSITION_NAME;
		}
	}

	/**
	 * Validates an ELM archive using the first message in ProcessState rather than the
	 * recipient's. Every entry except the envelope is checked against the schema under the message
	 * XML file name, and each failure becomes an invalid name with an error XML. The result is
	 * valid only if the message's invalid list is empty after the loop.
	 */
	private String validateElmMessage(String recipientId, boolean forSending, SmclientExecution smce) throws IOException {
		
		
		Message message = smce.getProcessState().getMessages().values().iterator().next(); //get first message from list
		List<File> errorXmls = new ArrayList<File>();
		File file = message.getMessageLocation();
	

		ValidationResult validationResult = ValidationResult.noError();		

		// validate

		ProcessState state = smce.getProcessState();
		ZipFile zipFile = null;
		
		try {
			
			// A non-zip file throws IOException, which the catch below turns into invalid.
			if (!ZipTool.isZipFile(file)) {
				throw new IOException("ZIP file expected");
			}
			zipFile = new ZipFile(file);
			Enumeration<? extends ZipArchiveEntry> zipEntries = zipFile.getEntries();
			
			
			 while(zipEntries.hasMoreElements()) {
			        ZipArchiveEntry zipEntry = zipEntries.nextElement();
			        
					if (zipEntry.getName().equals(StatusCode.MessageType.SEDEX_EVENLOPE.getFileName())) {
						continue; // Skip "Envelope.xml"
					}

			  
			       
					
					final InputSource inputSource = new InputSource(zipFile.getInputStream(zipEntry));
					Domain domain = smce.getDomain();
					// The check gets no file location and its arguments do not depend on the
					// entry, so it decides the same way for every entry; when it is false,
					// validationResult keeps its no-error start value.
					if (validator.shouldMessageBeValidated(smce.getSedexId(), null, message.getMessageType(), message.getSubMessageType(), domain)) {
					
						validationResult = validator.checkValidFile(smce.getSedexId(),inputSource, StatusCode.MessageType.MESSAGE_XML_NAME.getFileName());
						// A no-error result while ProcessState has no parsed document is turned
						// into GENERAL_ERROR.
						if (validationResult == ValidationResult.noError() && state.getParsedDocument() == null) {
							//validation may not have reported an error, but the xml could not be parsed
							log.info("i-123 | could not parse message {} due to invalid xml", message.getMessageId());
							validationResult = ValidationResult.error(StatusCode.GENERAL_ERROR);
						}
						// save validation result
						state.setStatusCode(validationResult.getStatusCode());
						state.setErrorText(validationResult.getStatusCode().getMessage());
					}
							

							// invalid entry: create an error xml for it

							if (validationResult != ValidationResult.noError()) {
								// in-memory message built from the parent message
								Message internalMessage = new Message();
								// The in-memory message copies the parent's ids, since no
								// per-entry content handler is built on this path.
								internalMessage.setMessageId(message.getMessageId());
								internalMessage.setRecipientId(message.getRecipientId());
								internalMessage.setMessageType(message.getMessageType());
								internalMessage.setSenderId(message.getSenderId());

								message.getInvalidMessages().add(zipEntry.getName());
								try {
									messageHandler.createErrorXml(message, validationResult,
											"inside message " + message.getMessageId(), internalMessage, ZipTool.getMessageSuffix(zipEntry.getName()), errorXmls);
								} catch (Exception e) {
									// Wrapped as IOException, which the outer catch turns into
									// invalid; addErrorXmlsToZip is reached only when the loop
									// completes.
									throw new IOException(e);
								}
							}
				

			 }
			  
			 
		} catch (IOException e) {
			// return invalid transition name
			return convertToTransitionName(false);		
		}
		finally {
			ZipFile.closeQuietly(zipFile);
		}

		// add the error xmls to the zip file and delete them afterwards
		addErrorXmlsToZip(file, errorXmls);
		return convertToTransitionName(message.getInvalidMessages().isEmpty());
	}
	
	private String convertToTransitionName(boolean result) {
		return (result) ? VALID_TRANSITION_NAME : INVALID_TRANSITION_NAME;
	}
	
	private String convertReceiptTypeToTransitionName(MessageValidator.ReceiptType result){
		String transitionName = INVALID_TRANSITION_NAME;
		switch(result) {
		case SUCCESS: 
			transitionName = VALID_TRANSITION_NAME; break;
		case INFORMATION: 
			transitionName = INFO_TRANSITION_NAME; break;
		default: 
			transitionName = INVALID_TRANSITION_NAME; break;
		}	
		return transitionName;
	}
	

}
