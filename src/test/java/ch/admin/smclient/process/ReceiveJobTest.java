/*
 * Tests the receive job by putting messages into a mandant's adapter inbox through deliver and
 * checking what lands in the ech folders. Two tests go through the send side instead: they start a
 * send process from A to B, wait until it waits for its receipt, then write receipt files into A's
 * adapter receipts folder and check how the process continues. Report messages and receipts are
 * matched to the waiting process by the message id "reported" or "informed".
 */
package ch.admin.smclient.process;

import static org.assertj.core.api.Assertions.assertThat;

import ch.admin.smclient.SmClientTestBase;
import ch.admin.smclient.model.Pair;
import ch.admin.smclient.process.basic.ProcessState;
import ch.admin.smclient.service.ProcessMappingRepository;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.operaton.bpm.engine.RuntimeService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The receive job, with the test in the adapter's place.
 */
class ReceiveJobTest extends SmClientTestBase {

    @Autowired
    private RuntimeService runtimeService;
    @Autowired
    private ProcessMappingRepository processMappingRepository;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void receivedMessageGetsPdfCsvAndScriptAndLandsInTheInbox() throws Exception {
        // B receives a type 1001 message from A; the filed zip must carry the generated PDF and
        // CSV next to the XML, and the receive script must have written the message id into
        // script-record.log in HOME.
        deliver(B, "recv-valid", A, "1001", "message.xml", sample("recv-valid", A, B));

        File received = awaitFile(folder(B, ECH, "inbox"), "recv-valid");
        assertThat(entries(received)).contains("message.xml", "message.pdf", "message.csv");
        assertThat(entryText(received, "message.csv")).contains("recv-valid;Anna Muster;1980-04-12");
        assertThat(Files.readString(new File(HOME, "script-record.log").toPath())).contains("recv-valid");
    }

    @Test
    void invalidMessageAndFailingScriptEndAsFailedWithTheirErrorFile() throws Exception {
        // Renaming the name elements makes the message invalid. For T1-000011-1 the test expects
        // the receive script to fail, and the error.xml in the failed zip to name scripts/fail.sh.
        deliver(B, "recv-invalid", A, "1001", "message.xml", sample("recv-invalid", A, B).replace("<name>", "<nom>").replace("</name>", "</nom>"));
        deliver("T1-000011-1", "recv-script", A, "1001", "message.xml", sample("recv-script", A, "T1-000011-1"));

        assertThat(entryText(awaitFile(folder(B, ECH, "failed"), "recv-invalid"), "error.xml")).contains("INVALID_MESSAGE");
        assertThat(entryText(awaitFile(folder("T1-000011-1", ECH, "failed"), "recv-script"), "error.xml")).contains("scripts/fail.sh");
    }

    @Test
    void positiveReportContinuesTheWaitingSendProcess() throws Exception {
        File handedOver = sendAndAwaitReceiptWait("reported");
        String processId = processMappingRepository.findByMessageIds(List.of("reported")).get(0).getBpmnProcessId();

        // The report goes from B back to A, with referenceMessageId pointing at "reported" and
        // action 9 in place of 1; the send process is expected to store it as the protocol receipt
        // for B.
        String report = sample("report-1", B, A).replace("</messageId>", "</messageId><referenceMessageId>reported</referenceMessageId>")
                .replace("<action>1</action>", "<action>9</action>");
        deliver(A, "report-1", B, "1001", "message.xml", report);
        await("the report in the send process", () -> {
            // getFirst of the stored pair must be the report's file, recognised by report-1 in its
            // name.
            Pair<File, File> receipts = ((ProcessState) runtimeService.getVariable(processId, "processState")).getProtocolReceipt(B);
            return receipts != null && receipts.getFirst() != null && receipts.getFirst().getName().contains("report-1");
        });

        // Only after the report is stored does the final receipt with status 100 file the message
        // into A's sent folder.
        receipt(handedOver, "reported", 100);
        awaitFile(folder(A, ECH, "sent"), "reported");
    }

    @Test
    void informationReceiptKeepsTheSendProcessWaitingForTheFinalOne() throws Exception {
        File handedOver = sendAndAwaitReceiptWait("informed");
        // Status 601 must be recorded as RECEIPT_RECEIVED without ending the process; the later
        // status 100 finishes it and puts a receipt_ entry into the sent zip.
        receipt(handedOver, "informed", 601);
        await("the information receipt taken", () -> jdbcTemplate.queryForList("select a.state from audit a join message m"
                + " on a.message_ref = m.id where m.message_id = 'informed'", String.class).contains("RECEIPT_RECEIVED"));

        receipt(handedOver, "informed", 100);
        assertThat(entries(awaitFile(folder(A, ECH, "sent"), "informed"))).anyMatch(name -> name.startsWith("receipt_"));
    }

    /**
     * Puts the message from A to B into A's outbox and waits until its send process waits for a
     * receipt; returns the data file handed to the adapter.
     */
    private File sendAndAwaitReceiptWait(String messageId) throws Exception {
        zip(new File(folder(A, ECH, "outbox"), messageId + ".zip"), "message.xml", sample(messageId, A, B));
        File handedOver = awaitFile(adapter(A, "outbox"), messageId);
        // The process id is read once the adapter file exists, when the mapping row for the
        // message is already there.
        String processId = processMappingRepository.findByMessageIds(List.of(messageId)).get(0).getBpmnProcessId();
        await("the send process waiting for its receipt", () -> runtimeService.createExecutionQuery().processInstanceId(processId)
                .messageEventSubscriptionName("receiptArrived").count() == 1);
        return handedOver;
    }

    private static void receipt(File handedOver, String messageId, int statusCode) throws Exception {
        // Cuts the id out of the handed-over name, for example data_abc.zip gives abc and so
        // receipt_abc.xml; the name must start with data_ and end with .zip.
        String id = handedOver.getName().substring("data_".length(), handedOver.getName().length() - ".zip".length());
        // The receipt repeats the message id, type 1001, and A as sender with B as recipient; only
        // statusCode differs between the calls.
        write(new File(adapter(A, "receipts"), "receipt_" + id + ".xml"), "receipt", "<eventDate>2026-01-01T08:00:00</eventDate>"
                + "<statusCode>" + statusCode + "</statusCode><statusInfo>Message transmitted</statusInfo><messageId>" + messageId + "</messageId><messageType>1001</messageType>"
                + "<messageClass>0</messageClass><senderId>" + A + "</senderId><recipientId>" + B + "</recipientId>");
    }
}
