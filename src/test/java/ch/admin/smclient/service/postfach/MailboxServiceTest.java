/*
 * Moves a message and its envelope into the inbox of mandant T1-000099-1 through the
 * Spring-managed mailbox service, then copies both into sent. The inbox is prepared so that the
 * plain name and the "_1" suffix are taken, "_1" only by an orphan envelope. This shows that data
 * and envelope get the same free suffix. The move updates the message's location and state and
 * empties the source folder. The copy leaves the message where it is.
 */
package ch.admin.smclient.service.postfach;

import static org.assertj.core.api.Assertions.assertThat;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Message.MessageState;
import ch.admin.smclient.SmClientTestBase;
import ch.admin.smclient.service.repository.DirectoryRepository;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Moving and copying a message with its envelope on a copy of the sample home.
 */
class MailboxServiceTest extends SmClientTestBase {

    /**
     * The domain passed to directory lookups and mailbox calls, giving the ech0058v4 folders.
     */
    private static final Domain ECH = new Domain(1L, "ech0058v4");

    @TempDir
    Path tmp;
    @Autowired
    DirectoryRepository directories;
    @Autowired
    MailboxService mailbox;

    @Test
    void dataAndEnvelopeStayPairedUnderAFreeName() throws Exception {
        File source = Files.createDirectories(tmp.resolve("work")).toFile();
        // The message points at data_1.zip, and envl_1.xml is its envelope by the shared number.
        Message message = new Message(write(new File(source, "data_1.zip"), "data"));
        write(new File(source, "envl_1.xml"), "envelope");
        message.setMandant(new Mandant("T1-000099-1"));
        File inbox = directories.getDirectoryLocation("T1-000099-1", "inbox", ECH);
        write(new File(inbox, "data_1.zip"), "older");
        write(new File(inbox, "envl_1.xml"), "older");
        // Suffix _1 is blocked only by an envelope, so a free name must be free for both files;
        // the expected result is _2.
        write(new File(inbox, "envl_1_1.xml"), "orphan");

        // The move changes the message's location and state to the values passed in.
        mailbox.moveMessage(message, MailboxFolder.INBOX, MessageState.MOVE_ACTION, ECH);

        assertThat(message.getMessageLocation()).isEqualTo(new File(inbox, "data_1_2.zip"));
        assertThat(message.getMessageState()).isEqualTo(MessageState.MOVE_ACTION);
        assertThat(new File(inbox, "data_1_2.zip")).hasContent("data");
        assertThat(new File(inbox, "envl_1_2.xml")).hasContent("envelope");
        assertThat(new File(inbox, "envl_1.xml")).hasContent("older");
        // Both files left the work folder, and the older inbox files kept their content.
        assertThat(source.list()).isEmpty();
        assertThat(inbox.list()).containsExactlyInAnyOrder("data_1.zip", "envl_1.xml", "envl_1_1.xml", "data_1_2.zip", "envl_1_2.xml");

        // A copy puts both files under their current names into sent and doesn't change the
        // message's location.
        mailbox.copyMessage(message, MailboxFolder.SENT, ECH);

        File sent = directories.getDirectoryLocation("T1-000099-1", "sent", ECH);
        assertThat(sent.list()).containsExactlyInAnyOrder("data_1_2.zip", "envl_1_2.xml");
        assertThat(message.getMessageLocation()).isEqualTo(new File(inbox, "data_1_2.zip")).exists();
        assertThat(new File(inbox, "envl_1_2.xml")).exists();
    }

    private static File write(File file, String content) throws Exception {
        // Writes without creating folders; the work folder exists and the inbox comes from the
        // directory repository.
        Files.writeString(file.toPath(), content);
        return file;
    }
}
