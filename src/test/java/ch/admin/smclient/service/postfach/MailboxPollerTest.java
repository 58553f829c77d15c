/*
 * Builds a copied sample home with files in outbox, inbox, receipts, and ELM sent and failed
 * folders. It runs one poll and checks which calls reach the mocked broker. Real file and
 * directory repositories decide the folders, while the domain lookup simply echoes the requested
 * name. The broker throws on the send start and deletes the ELM sent file when asked to continue
 * it. This shows that one failing hand-over doesn't stop the poll, and that files left behind are
 * treated as intended.
 */
package ch.admin.smclient.service.postfach;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.process.basic.ProcessBroker;
import ch.admin.smclient.service.DomainParameters;
import ch.admin.smclient.service.DomainRepository;
import ch.admin.smclient.service.MessageProcessConfiguration;
import ch.admin.smclient.service.repository.DirectoryRepository;
import ch.admin.smclient.service.repository.FileRepository;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Which files of the sample home's folders the poller hands to the broker.
 */
class MailboxPollerTest {

    @TempDir
    Path tmp;

    @Test
    void handsOverOnlyCompleteFiles() throws Exception {
        File home = tmp.resolve("home").toFile();
        FileUtils.copyDirectory(new File("home"), home);
        FileRepository fileRepository = new FileRepository(home);
        DomainRepository domainRepository = mock(DomainRepository.class);
        // Any domain name is answered with a Domain of id 1 and that name, so every configured
        // folder resolves.
        when(domainRepository.findByName(anyString())).thenAnswer(i -> new Domain(1L, i.getArgument(0)));
        ProcessBroker broker = mock(ProcessBroker.class);
        MailboxPoller poller = new MailboxPoller(fileRepository,
                new DirectoryRepository(fileRepository, new MessageProcessConfiguration(fileRepository), domainRepository),
                domainRepository, broker);

        File outbox = new File(home, "T1-000001-1/ech0058v4/outbox");
        outbox.mkdirs();
        File zip = new File(outbox, "a.zip");
        // a.zip gets a real zip structure with one entry, unlike the one-byte files written by
        // write.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            out.putNextEntry(new ZipEntry("message.xml"));
        }
        // b.zip holds just "x", so it is not a readable zip and is expected to stay untouched and
        // unreported.
        File partial = write(new File(outbox, "b.zip"));
        File inbox = new File(home, "adapter/T1-000001-1/inbox");
        // data_1.zip has its envl_1.xml beside it and is handed over; data_2.zip has no envelope
        // and is not.
        File received = write(new File(inbox, "data_1.zip"));
        write(new File(inbox, "envl_1.xml"));
        write(new File(inbox, "data_2.zip"));
        File receipt = write(new File(home, "adapter/T1-000001-1/receipts/receipt_1.xml"));
        File elmSent = write(new File(home, "adapter/T1-000003-1/sent/data_3.zip"));
        File elmEnvelope = write(new File(home, "adapter/T1-000003-1/sent/envl_3.xml"));
        File elmFailed = write(new File(home, "adapter/T1-000003-1/failed/data_4.zip"));
        // Continuing the ELM sent file deletes it; after the poll its envelope envl_3.xml is
        // expected to be gone as well.
        doAnswer(i -> elmSent.delete()).when(broker).continueElmProcess("T1-000003-1", elmSent, "elm-send");
        // The send start throws, yet the verifications below show the remaining files were still
        // handed over.
        doThrow(new IllegalStateException("test")).when(broker).startSendProcess(any(), any(), any());

        poller.poll();

        verify(broker).startSendProcess("T1-000001-1", zip, "ech0058v4-send");
        verify(broker).startReceiveProcess("T1-000001-1", received, DomainParameters.ECH0058V4);
        verify(broker).continueProcess("T1-000001-1", receipt, "ech0058v4-send");
        verify(broker).continueElmProcess("T1-000003-1", elmSent, "elm-send");
        verify(broker).continueElmProcess("T1-000003-1", elmFailed, "elm-send");
        // No other call is allowed, which rules out b.zip, data_2.zip and the envelope files as
        // separate hand-overs.
        verifyNoMoreInteractions(broker);
        assertThat(partial).exists();
        assertThat(elmEnvelope).doesNotExist();
    }

    private static File write(File file) throws Exception {
        // Creates missing parent folders, since most target folders don't exist in the copied
        // home.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "x");
        return file;
    }
}
