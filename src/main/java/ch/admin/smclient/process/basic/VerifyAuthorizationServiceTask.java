/*
 * Raises a BPMN error when the message may not be sent. doExecute parses the message if its sub
 * message type is blank. Event reports always pass, and any other message needs
 * MessageValidator.canSend. On refusal it saves NOT_AUTHORIZED_TO_SEND and a descriptive text in
 * ProcessState, writes an error XML with that text and throws a BpmnError with the matching code.
 */
package ch.admin.smclient.process.basic;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.process.util.BpmnErrorCodes;
import ch.admin.smclient.process.util.MessageParser;
import ch.admin.smclient.service.MessageHandler;
import ch.admin.smclient.service.MessageValidator;
import ch.admin.smclient.service.StatusCode;

import org.apache.commons.lang3.StringUtils;
import org.operaton.bpm.engine.delegate.BpmnError;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("verifyAuthorizationServiceTask")
public class VerifyAuthorizationServiceTask extends SmclientDelegate {
	
	@Autowired
	private MessageValidator validator;
	@Autowired
	private MessageParser messageParser;
	@Autowired
	private MessageHandler messageHandler;
	
	@Override
	public void doExecute(SmclientExecution smce) {
		Message message = smce.getMessage();
    logRepositoryVersion(smce);
		if(StringUtils.isBlank(message.getSubMessageType())){
			message = messageParser.parseMessage(message, smce.getProcessName());
		}

		if(!authorized(message)){	
			ProcessState state = smce.getProcessState();
			state.setStatusCode(StatusCode.NOT_AUTHORIZED_TO_SEND);
			state.setErrorText(getErrorMessage(message));
			smce.updateProcessState();
			createErrorXml(message, StatusCode.NOT_AUTHORIZED_TO_SEND);
			throw new BpmnError(BpmnErrorCodes.NOT_AUTHORIZED_TO_SEND);
		}
	}

  /**
   * Protected hooks let a subclass replace the version logging, the authorization rule or the
   * error text.
   */
  protected void logRepositoryVersion(SmclientExecution smce) {
    smce.logRepositoryVersion();
  }

  protected boolean authorized(Message message) {
		return message.isEventReport() || validator.canSend(message);
	}
	protected String getErrorMessage(Message message) {
		// Example: type 50, sub type 3 and recipient R1 give the text not authorized to send
		// message '50-3' to recipient 'R1', followed by the version suffix part.
		return "not authorized to send message '" + message.getMessageType() + "-" + message.getSubMessageType()
				+ "' to recipient '" + message.getRecipientId() + "' or expired version '" + message.getVersionSuffix() + "'";
	}
	private void createErrorXml(Message message, StatusCode code) {
		messageHandler.createErrorXml(message, code, getErrorMessage(message));
	}
}
