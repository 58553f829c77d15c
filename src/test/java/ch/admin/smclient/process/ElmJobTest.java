/*
 * Drives the elm domain with the test acting in the adapter's place: a zip in the sender's elm
 * outbox is split by the municipality number in each entry name, and each entry is handed to the
 * adapter with message type 3001 for its own recipient. Each branch ends in the elm sent or failed
 * folder, depending on which adapter folder the test moves its files into, or on its timer, which
 * one test fires by hand. A zip whose entry carries no number is handed over whole to T1-000005-1.
 * A received message of type 3001 is filed into the municipality's elm inbox.
 */
package ch.admin.smclient.process;

import static org.assertj.core.api.Assertions.assertThat;

import ch.admin.smclient.SmClientTestBase;
import ch.admin.smclient.process.basic.ProcessState;
import ch.admin.smclient.service.MessageHandler;

import java.io.File;
import java.nio.file.Files;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.operaton.bpm.engine.ManagementService;
import org.operaton.bpm.engine.RuntimeService;
import org.operaton.bpm.engine.runtime.Job;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The ELM jobs, with the test in the adapter's place.
 */
class ElmJobTest extends SmClientTestBase {

    /**
     * The mandant whose elm outbox the tests fill.
     */
    private static final String SENDER = "T1-000003-1";
    /**
     * The recipient the tests expect for entries numbered 261.
     */
    private static final String MUNICIPALITY_261 = "T1-000261-1";

    @Autowired
    private RuntimeService runtimeService;
    @Autowired
    private ManagementService managementService;

    @Test
    void qstMessageIsForwardedPerMunicipalityAndEachBranchEndsOnTheAdaptersAnswer() throws Exception {
        zip(new File(folder(SENDER, "elm", "outbox"), "QST_2026-01.zip"), "QST_261_2026-01.xml", "<salary/>", "QST_351_2026-01.xml", "<salary/>");

        // Each entry becomes its own data file in the adapter outbox, named after the entry, so
        // the two branches can be told apart by name.
        File to261 = awaitFile(adapter(SENDER, "outbox"), "QST_261_2026-01");
        File to351 = awaitFile(adapter(SENDER, "outbox"), "QST_351_2026-01");
        assertThat(envelope(to261)).contains(">3001<", ">" + MUNICIPALITY_261 + "<");
        assertThat(envelope(to351)).contains(">3001<", ">T1-000351-1<");

        // The two branches are answered differently to show that each one ends on its own adapter
        // answer: 261 counts as sent and 351 as failed.
        handOver(to261, adapter(SENDER, "sent"));
        handOver(to351, adapter(SENDER, "failed"));
        awaitFile(folder(SENDER, "elm", "sent"), "QST_261_2026-01");
        awaitFile(folder(SENDER, "elm", "failed"), "QST_351_2026-01");
    }

    @Test
    void branchThatHearsNothingIsFailedByItsTimer() throws Exception {
        zip(new File(folder(SENDER, "elm", "outbox"), "QST_2026-02.zip"), "QST_261_2026-02.xml", "<salary/>");
        awaitFile(adapter(SENDER, "outbox"), "QST_261_2026-02");

        Job[] timer = new Job[1];
        // The one-element array lets the lambda keep the job it found. The filter keeps only the
        // elm-send timer whose process state holds a message for 261 with 2026-02 in its file
        // name, so timers of instances from the other tests are skipped.
        await("the branch's timer", () -> (timer[0] = managementService.createJobQuery().timers().processDefinitionKey("elm-send")
                .list().stream().filter(job -> Optional.ofNullable(((ProcessState) runtimeService.getVariable(job.getExecutionId(),
                        "processState")).getMessage(MUNICIPALITY_261)).filter(m -> m.getFileName().contains("2026-02")).isPresent())
                .findFirst().orElse(null)) != null);
        // Executes the timer at once instead of waiting for its configured duration; the branch
        // that heard nothing must then end in failed.
        managementService.executeJob(timer[0].getId());
        awaitFile(folder(SENDER, "elm", "failed"), "QST_261_2026-02");
    }

    @Test
    void messageWithoutMunicipalityNumberIsNotForwarded() throws Exception {
        zip(new File(folder(SENDER, "elm", "outbox"), "QST_2026-03.zip"), "QST_summary.xml", "<salary/>");

        File sent = awaitFile(adapter(SENDER, "outbox"), "QST_2026-03");
        assertThat(envelope(sent)).contains(">T1-000005-1<");
        assertThat(adapter(SENDER, "outbox").list()).noneMatch(name -> name.contains("QST_summary"));
    }

    @Test
    void receivedElmMessageIsFiledByTriage() throws Exception {
        // deliver places a type 3001 message from SENDER into the municipality's adapter inbox.
        deliver(MUNICIPALITY_261, "QST_261_2026-04", SENDER, "3001", "QST_261_2026-04.xml", "<salary/>");

        awaitFile(folder(MUNICIPALITY_261, "elm", "inbox"), "QST_261_2026-04");
    }

    /**
     * Waits for the envelope that createEnvelopeFileLocation derives from the data file and
     * returns its text, so the callers can check type and recipient.
     */
    private static String envelope(File data) throws Exception {
        File envelope = MessageHandler.createEnvelopeFileLocation(data);
        await("the envelope of " + data, envelope::exists);
        return Files.readString(envelope.toPath());
    }

    /**
     * Moves data file and envelope as the adapter does when it reports on a message.
     */
    private static void handOver(File data, File folder) throws Exception {
        File envelope = MessageHandler.createEnvelopeFileLocation(data);
        // Called only to wait until the envelope exists; its text is not used here.
        envelope(data);
        folder.mkdirs();
        // The envelope is moved before the data file, so by the time the data file shows up in the
        // target folder its envelope is already there.
        Files.move(envelope.toPath(), new File(folder, envelope.getName()).toPath());
        Files.move(data.toPath(), new File(folder, data.getName()).toPath());
    }
}
