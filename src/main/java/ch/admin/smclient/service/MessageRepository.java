package ch.admin.smclient.service;

import ch.admin.smclient.model.Audit;
import ch.admin.smclient.model.GroupedMessageAudit;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Message.MessageState;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.ArgumentPreparedStatementSetter;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Repository;

/**
 * Stores messages with their audit trail and the audits of the messages inside grouped messages
 * (tables message, audit, grouped_message_audit). The mandant's sedex id is the sedex_id column.
 */
@Repository
public class MessageRepository {

    private static final String COLUMNS = "message_id, sedex_id, sender_id, recipient_id, reference_message_id, message_type,"
            + " sub_message_type, subject, action, folder, file_name, state, last_change";
    private static final String OF_MESSAGE = "message_ref in (select id from message where message_id = ? and sedex_id = ?)";

    @Autowired
    private JdbcTemplate jdbcTemplate;

    /**
     * @return the message, or null when there is no row with that id
     */
    public Message findById(Long id) {
        return first(jdbcTemplate.query("select id, " + COLUMNS + " from message where id = ?", this::map, id));
    }

    /**
     * @return the first message with that message id, or null when there is none
     */
    public Message findByMessageId(String messageId) {
        return first(jdbcTemplate.query("select id, " + COLUMNS + " from message where message_id = ? order by id", this::map, messageId));
    }

    /**
     * Inserts a message without id (setting its id) or updates the row of its id; a message whose
     * row is gone is inserted again. A missing last change becomes now.
     */
    public void persist(Message message) {
        if (message.getLastChange() == null) {
            message.setLastChange(new Date());
        }
        Object[] values = {message.getMessageId(), message.getMandant() == null ? null : message.getMandant().getSedexId(),
                message.getSenderId(), message.getRecipientId(), message.getReferenceMessageId(), message.getMessageType(),
                message.getSubMessageType(), message.getSubject(), message.getAction(), message.getFolder(), message.getFileName(),
                message.getMessageState() == null ? null : message.getMessageState().name(), timestamp(message.getLastChange())};
        if (message.getId() == null || jdbcTemplate.update("update message set (" + COLUMNS + ") = (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
                + " where id = ?", ArrayUtils.add(values, message.getId())) == 0) {
            message.setId(insert("insert into message (" + COLUMNS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", values));
        }
    }

    /**
     * Persists the message, then inserts the audit for it (setting the audit's id).
     */
    public void persist(Message message, Audit audit) {
        persist(message);
        audit.setId(insert("insert into audit (message_ref, state, error_text, file_name, folder, old_file_name, old_folder, created)"
                        + " values (?, ?, ?, ?, ?, ?, ?, ?)", message.getId(), audit.getState() == null ? null : audit.getState().name(),
                audit.getError(), audit.getFileName(), audit.getFolder(), audit.getOldFileName(), audit.getOldFolder(),
                timestamp(audit.getDate())));
    }

    public void persist(GroupedMessageAudit audit) {
        jdbcTemplate.update("insert into grouped_message_audit (message_ref, internal_message_id, error_text) values (?, ?, ?)",
                audit.getMessage().getId(), audit.getInternalMessageId(), audit.getErrorText());
    }

    /**
     * The message ids of that sedex id whose last change is at or before the date.
     */
    public List<String> getMessageIdsUntilDate(Date date, String sedexId) {
        return jdbcTemplate.queryForList("select distinct message_id from message where sedex_id = ? and last_change <= ?",
                String.class, sedexId, timestamp(date));
    }

    /**
     * Deletes the messages of that message id and sedex id with their audits and grouped audits.
     */
    public void delete(String messageId, String sedexId) {
        jdbcTemplate.update("delete from audit where " + OF_MESSAGE, messageId, sedexId);
        jdbcTemplate.update("delete from grouped_message_audit where " + OF_MESSAGE, messageId, sedexId);
        jdbcTemplate.update("delete from message where message_id = ? and sedex_id = ?", messageId, sedexId);
    }

    public void deleteGroupedMessageAuditByMsg(Message message) {
        jdbcTemplate.update("delete from grouped_message_audit where message_ref = ?", message.getId());
    }

    /**
     * Sets state, file name and error text of the message's latest audit; inserts an audit when
     * the message has none.
     */
    public void updateAudit(Message message, MessageState state, String fileName, String errorText) {
        int updated = message.getId() == null ? 0 : jdbcTemplate.update("update audit set state = ?, file_name = ?, error_text = ?"
                        + " where id = (select max(id) from audit where message_ref = ?)",
                state.name(), fileName, errorText, message.getId());
        if (updated == 0) {
            Audit audit = new Audit(message);
            audit.setState(state);
            audit.setFileName(fileName);
            audit.setError(errorText);
            persist(message, audit);
        }
    }

    private Long insert(String sql, Object... values) {
        KeyHolder keyHolder = new GeneratedKeyHolder();
        jdbcTemplate.update(con -> {
            PreparedStatement ps = con.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            new ArgumentPreparedStatementSetter(values).setValues(ps);
            return ps;
        }, keyHolder);
        return keyHolder.getKey().longValue();
    }

    private Message map(ResultSet rs, int row) throws SQLException {
        Message message = new Message();
        message.setId(rs.getLong("id"));
        message.setMessageId(rs.getString("message_id"));
        String sedexId = rs.getString("sedex_id");
        message.setMandant(sedexId == null ? null : new Mandant(sedexId));
        message.setSenderId(rs.getString("sender_id"));
        message.setRecipientId(rs.getString("recipient_id"));
        message.setReferenceMessageId(rs.getString("reference_message_id"));
        message.setMessageType(rs.getString("message_type"));
        message.setSubMessageType(rs.getString("sub_message_type"));
        message.setSubject(rs.getString("subject"));
        message.setAction(rs.getString("action"));
        message.setFolder(rs.getString("folder"));
        message.setFileName(rs.getString("file_name"));
        String state = rs.getString("state");
        message.setMessageState(state == null ? null : MessageState.valueOf(state));
        message.setLastChange(rs.getTimestamp("last_change"));
        return message;
    }

    private static Timestamp timestamp(Date date) {
        return new Timestamp(date.getTime());
    }

    private static <T> T first(List<T> list) {
        return list.isEmpty() ? null : list.get(0);
    }
}
