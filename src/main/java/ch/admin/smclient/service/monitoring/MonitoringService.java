/*
 * Writes one row to monitoring_history for each call, taking the ids from the message and the
 * statuses, user info and error text from the caller.
 */
package ch.admin.smclient.service.monitoring;

import ch.admin.smclient.model.Message;

import java.sql.Timestamp;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * Records the outcome of monitoring messages in the monitoring history.
 */
@Service
public class MonitoringService {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    public void persistHistory(String errorText, Message message, boolean sedexStatus, boolean smcStatus, String userInfo) {
        // created is set to the current time here; the two statuses are stored as booleans, and
        // the error text may be null.
        jdbcTemplate.update("insert into monitoring_history (message_id, sender_id, recipient_id, sedex_status, smc_status, user_info,"
                        + " error_text, created) values (?, ?, ?, ?, ?, ?, ?, ?)", message.getMessageId(), message.getSenderId(),
                message.getRecipientId(), sedexStatus, smcStatus, userInfo, errorText, new Timestamp(System.currentTimeMillis()));
    }
}
