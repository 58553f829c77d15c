package ch.admin.smclient.service;

import ch.admin.smclient.model.Audit;
import ch.admin.smclient.model.GroupedMessageAudit;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Message.MessageState;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class MessageRepository {
    public Message findById(Long id) { throw new UnsupportedOperationException("TODO"); }
    public Message findByMessageId(String messageId) { throw new UnsupportedOperationException("TODO"); }
    public void persist(Message message) { throw new UnsupportedOperationException("TODO"); }
    public void persist(Message message, Audit audit) { throw new UnsupportedOperationException("TODO"); }
    public void persist(GroupedMessageAudit audit) { throw new UnsupportedOperationException("TODO"); }
    public List<String> getMessageIdsUntilDate(Date date, String sedexId) { throw new UnsupportedOperationException("TODO"); }
    public void delete(String messageId, String sedexId) { throw new UnsupportedOperationException("TODO"); }
    public void deleteGroupedMessageAuditByMsg(Message message) { throw new UnsupportedOperationException("TODO"); }
    public void updateAudit(Message message, MessageState state, String fileName, String errorText) { throw new UnsupportedOperationException("TODO"); }
}
