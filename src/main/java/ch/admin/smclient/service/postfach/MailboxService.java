package ch.admin.smclient.service.postfach;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Message.MessageState;

import org.springframework.stereotype.Service;

@Service
public class MailboxService {
    public void moveMessage(Message message, MailboxFolder folder, MessageState state, Domain domain) { throw new UnsupportedOperationException("TODO"); }
    public void copyMessage(Message message, MailboxFolder folder, Domain domain) { throw new UnsupportedOperationException("TODO"); }
}
