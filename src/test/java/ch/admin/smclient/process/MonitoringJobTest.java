/*
 * Sends monitoring messages from T1-000009-1's monitoring outbox through the running adapter and
 * reads each outcome from the monitoring_history table; GreenMail's SMTP server catches the mails.
 * The adapter starts once for the class in BeforeAll and stops in AfterAll. Each test rewrites the
 * message id and recipient of one sample file, then waits until a history row for that id exists.
 */
package ch.admin.smclient.process;

import static org.assertj.core.api.Assertions.assertThat;

import ch.admin.smclient.SmClientTestBase;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The monitoring job through the adapter stand-in, both mandants run by this client; mail through
 * GreenMail.
 */
class MonitoringJobTest extends SmClientTestBase {

    /**
     * The mandant whose monitoring outbox sends every test message.
     */
    private static final String MONITORING = "T1-000009-1";

    @RegisterExtension
    static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @BeforeAll
    static void adapterRuns() throws Exception {
        // the silent user's adapter takes messages, but no client of it answers
        adapter("T1-000013-1", "inbox").mkdirs();
        startAdapter();
    }

    @AfterAll
    static void adapterStops() {
        stopAdapter();
    }

    @Test
    void bsvAndSskUsersAnswerAndTheHistorySaysBothSidesWork() throws Exception {
        send("mon-bsv", "T1-000011-1");
        send("mon-ssk", "T1-000012-1");

        for (String messageId : List.of("mon-bsv", "mon-ssk")) {
            Map<String, Object> history = history(messageId);
            // Both users answer, so both flags must be true; USER_INFO must begin with "smclient
            // ".
            assertThat(history).containsEntry("SEDEX_STATUS", true).containsEntry("SMC_STATUS", true);
            assertThat((String) history.get("USER_INFO")).startsWith("smclient ");
        }
    }

    @Test
    void unansweredMessageGivesAFailedClientAndAnErrorMail() throws Exception {
        send("mon-silent", "T1-000013-1");

        Map<String, Object> history = history("mon-silent");
        assertThat(history).containsEntry("SEDEX_STATUS", true).containsEntry("SMC_STATUS", false);
        assertThat(greenMail.waitForIncomingEmail(20_000, 1)).isTrue();
        MimeMessage mail = greenMail.getReceivedMessagesForDomain("user13@example.org")[0];
        assertThat(GreenMailUtil.getBody(mail)).contains("mon-silent");
    }

    @Test
    void unauthorizedSendGivesTheCanSendMail() throws Exception {
        send("mon-unauthorized", B);

        assertThat(history("mon-unauthorized")).containsEntry("SEDEX_STATUS", false).containsEntry("SMC_STATUS", false);
        assertThat(greenMail.waitForIncomingEmail(20_000, 1)).isTrue();
        assertThat(GreenMailUtil.getBody(greenMail.getReceivedMessagesForDomain("admin@example.org")[0])).contains("mon-unauthorized");
    }

    private static void send(String messageId, String recipientId) throws Exception {
        // The sample is read relative to the working directory; String.replace changes every
        // occurrence of the sample id and of T1-000011-1, so the recipient is swapped wherever
        // that id appears in the file.
        String message = Files.readString(new File("home/samples/monitoring-2001.xml").toPath())
                .replace("monitoring-sample-1", messageId).replace("T1-000011-1", recipientId);
        zip(new File(folder(MONITORING, "monitoring", "outbox"), messageId + ".zip"), "message.xml", message);
    }

    /**
     * Polls until the row exists; queryForMap then expects exactly one row and throws if the query
     * returns several.
     */
    private Map<String, Object> history(String messageId) {
        String query = "select * from monitoring_history where message_id = ?";
        await("the history of " + messageId, () -> !jdbcTemplate.queryForList(query, messageId).isEmpty());
        return jdbcTemplate.queryForMap(query, messageId);
    }
}
