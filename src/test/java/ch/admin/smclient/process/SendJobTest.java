/*
 * Runs the send job from A's ech outbox through the poller, the engine, the queues and the
 * adapter, which starts once in BeforeAll and stops in AfterAll. One test follows a message to two
 * recipients into A's sent folder, B's inbox and the audit table. The other checks that an
 * invalid, an unauthorised and a negatively receipted message each end in A's failed folder with
 * the matching error.xml.
 */
package ch.admin.smclient.process;

import static org.assertj.core.api.Assertions.assertThat;

import ch.admin.smclient.SmClientTestBase;

import java.io.File;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The send job through the poller, the engine, the queues and the adapter stand-in.
 */
class SendJobTest extends SmClientTestBase {

    /**
     * The second recipient of the two-recipient message.
     */
    private static final String USER = "T1-000011-1";

    @Autowired
    private JdbcTemplate jdbcTemplate;

    @BeforeAll
    static void adapterRuns() throws Exception {
        startAdapter();
    }

    @AfterAll
    static void adapterStops() {
        stopAdapter();
    }

    @Test
    void validMessageToTwoRecipientsIsDeliveredAndFiledAsSent() throws Exception {
        zip(new File(folder(A, ECH, "outbox"), "two.zip"), "message.xml", sample("send-two", A, B, USER));

        // Each recipient gets its own sent zip, named with the message id followed by the
        // recipient id.
        File toB = awaitFile(folder(A, ECH, "sent"), "send-two" + B);
        awaitFile(folder(A, ECH, "sent"), "send-two" + USER);
        assertThat(entries(toB)).contains("message.xml").anyMatch(name -> name.startsWith("receipt_"));
        awaitFile(folder(B, ECH, "inbox"), "send-two");
        // one envelope per recipient: B gets its own copy only
        assertThat(folder(B, ECH, "inbox").list((dir, name) -> name.contains("send-two") && name.endsWith(".zip"))).hasSize(1);
        // The audit states of the copy for B, joined through message_ref, must cover each step
        // from validation to SENT.
        assertThat(jdbcTemplate.queryForList("select a.state from audit a join message m on a.message_ref = m.id"
                + " where m.message_id = 'send-two' and m.recipient_id = ?", String.class, B))
                .contains("VALIDATED", "AUTHORIZED", "SENT_TO_ADAPTER", "RECEIPT_RECEIVED", "SENT");
    }

    @Test
    void invalidUnauthorizedAndNegativelyReceiptedMessagesEndAsFailed() throws Exception {
        // Replacing the date with "soon" makes the message invalid, T1-000012-1 is expected to be
        // refused as not authorised, and T1-000099-1 to get a negative receipt.
        zip(new File(folder(A, ECH, "outbox"), "invalid.zip"), "message.xml",
                sample("send-invalid", A, B).replace("1980-04-12", "soon"));
        zip(new File(folder(A, ECH, "outbox"), "unauthorized.zip"), "message.xml", sample("send-unauthorized", A, "T1-000012-1"));
        zip(new File(folder(A, ECH, "outbox"), "unknown.zip"), "message.xml", sample("send-unknown", A, "T1-000099-1"));

        File failed = folder(A, ECH, "failed");
        assertThat(entryText(awaitFile(failed, "send-invalid"), "error.xml")).contains("INVALID_MESSAGE");
        assertThat(entryText(awaitFile(failed, "send-unauthorized"), "error.xml")).contains("NOT_AUTHORIZED_TO_SEND");
        assertThat(entryText(awaitFile(failed, "send-unknown"), "error.xml")).contains("negative receipt received");
        // An invalid message must never reach the recipient.
        assertThat(folder(B, ECH, "inbox").list()).noneMatch(name -> name.contains("send-invalid"));
    }
}
