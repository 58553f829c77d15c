/*
 * Stores and reads rows of process_mapping through Spring's JdbcTemplate, each row tying a message
 * identifier (message id, sedex id, process name) to a BPMN process id or to a numeric process id.
 * Every read shares the SELECT column list and the map row mapper, so a column added to one must
 * also be added to the other. Rows are deleted either one message identifier at a time or all at
 * once for one BPMN process id.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.MessageIdentifier;
import ch.admin.smclient.model.ProcessMapping;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Stores which process instance handles which message (table process_mapping).
 */
@Repository
public class ProcessMappingRepository {

    /**
     * Shared by every read; map looks up exactly these column names, so both must change together.
     */
    private static final String SELECT = "select message_id, sedex_id, process_name, process_id, bpmn_process_id from process_mapping";

    @Autowired
    private JdbcTemplate jdbcTemplate;

    public void save(ProcessMapping mapping) {
        MessageIdentifier mi = mapping.getMessageIdentifier();
        // created is stamped here with the current time rather than taken from the mapping, and
        // findByMessageUntilDate filters on it.
        jdbcTemplate.update("insert into process_mapping (message_id, sedex_id, process_name, process_id, bpmn_process_id, created)"
                        + " values (?, ?, ?, ?, ?, ?)", mi.getMessageId(), mi.getSedexId(), mi.getProcessName(),
                mapping.getProcessId(), mapping.getBpmnProcessId(), new Timestamp(System.currentTimeMillis()));
    }

    public List<ProcessMapping> findAll() {
        return jdbcTemplate.query(SELECT, this::map);
    }

    public List<ProcessMapping> findByMessageIds(List<String> messageIds) {
        // An empty list returns early because it would produce "in ()", which is not valid SQL.
        if (messageIds.isEmpty()) {
            return Collections.emptyList();
        }
        // One placeholder per id, e.g. three ids give "?, ?, ?"; the ids themselves are bound as
        // parameters, never written into the SQL text.
        String placeholders = String.join(", ", Collections.nCopies(messageIds.size(), "?"));
        return jdbcTemplate.query(SELECT + " where message_id in (" + placeholders + ")", this::map, messageIds.toArray());
    }

    /**
     * The mappings of that sedex id created up to and including the date.
     */
    public List<ProcessMapping> findByMessageUntilDate(Date date, String sedexId) {
        // The date is compared inclusively, so a row created at exactly that instant is returned.
        return jdbcTemplate.query(SELECT + " where sedex_id = ? and created <= ?", this::map, sedexId, new Timestamp(date.getTime()));
    }

    public void remove(ProcessMapping mapping) {
        MessageIdentifier mi = mapping.getMessageIdentifier();
        // Matches on the three identifier columns only, so every row with that identifier is
        // deleted, whatever process it points to.
        jdbcTemplate.update("delete from process_mapping where message_id = ? and sedex_id = ? and process_name = ?",
                mi.getMessageId(), mi.getSedexId(), mi.getProcessName());
    }

    public void removeProcess(String bpmnProcessId) {
        jdbcTemplate.update("delete from process_mapping where bpmn_process_id = ?", bpmnProcessId);
    }

    private ProcessMapping map(ResultSet rs, int row) throws SQLException {
        MessageIdentifier mi = new MessageIdentifier(rs.getString("message_id"), rs.getString("sedex_id"), rs.getString("process_name"));
        String bpmnProcessId = rs.getString("bpmn_process_id");
        // A non-null bpmn_process_id takes precedence; otherwise process_id is read as a Long,
        // which JDBC gives as null when the column is SQL NULL.
        return bpmnProcessId != null ? new ProcessMapping(mi, bpmnProcessId) : new ProcessMapping(mi, rs.getObject("process_id", Long.class));
    }
}
