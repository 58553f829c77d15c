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

/**
 * The receive job, with the test in the adapter's place.
 */
class ReceiveJobTest extends SmClientTestBase {

    @Autowired
    private RuntimeService runtimeService;
    @Autowired
    private ProcessMappingRepository processMappingRepository;

    @Test
    void receivedMessageGetsPdfCsvAndScriptAndLandsInTheInbox() throws Exception {
        deliver(B, "recv-valid", A, "1001", "message.xml", sample("recv-valid", A, B));

        File received = awaitFile(folder(B, ECH, "inbox"), "recv-valid");
        assertThat(entries(received)).contains("message.xml", "message.pdf", "message.csv");
        assertThat(entryText(received, "message.csv")).contains("recv-valid;Anna Muster;1980-04-12");
        assertThat(Files.readString(new File(HOME, "script-record.log").toPath())).contains("recv-valid");
    }

    @Test
    void invalidMessageAndFailingScriptEndAsFailedWithTheirErrorFile() throws Exception {
        deliver(B, "recv-invalid", A, "1001", "message.xml", sample("recv-invalid", A, B).replace("<name>", "<nom>").replace("</name>", "</nom>"));
        deliver("T1-000011-1", "recv-script", A, "1001", "message.xml", sample("recv-script", A, "T1-000011-1"));

        assertThat(entryText(awaitFile(folder(B, ECH, "failed"), "recv-invalid"), "error.xml")).contains("INVALID_MESSAGE");
        assertThat(entryText(awaitFile(folder("T1-000011-1", ECH, "failed"), "recv-script"), "error.xml")).contains("scripts/fail.sh");
    }

    @Test
    void positiveReportContinuesTheWaitingSendProcess() throws Exception {
        zip(new File(folder(A, ECH, "outbox"), "reported.zip"), "message.xml", sample("reported", A, B));
        File handedOver = awaitFile(adapter(A, "outbox"), "reported");
        String processId = processMappingRepository.findByMessageIds(List.of("reported")).get(0).getBpmnProcessId();
        await("the send process waiting for its receipt", () -> runtimeService.createExecutionQuery().processInstanceId(processId)
                .messageEventSubscriptionName("receiptArrived").count() == 1);

        String report = sample("report-1", B, A).replace("</messageId>", "</messageId><referenceMessageId>reported</referenceMessageId>")
                .replace("<action>1</action>", "<action>9</action>");
        deliver(A, "report-1", B, "1001", "message.xml", report);
        await("the report in the send process", () -> {
            Pair<File, File> receipts = ((ProcessState) runtimeService.getVariable(processId, "processState")).getProtocolReceipt(B);
            return receipts != null && receipts.getFirst() != null && receipts.getFirst().getName().contains("report-1");
        });

        String id = handedOver.getName().substring("data_".length(), handedOver.getName().length() - ".zip".length());
        write(new File(adapter(A, "receipts"), "receipt_" + id + ".xml"), "receipt", "<eventDate>2026-01-01T08:00:00</eventDate>"
                + "<statusCode>100</statusCode><statusInfo>Message successfully transmitted</statusInfo><messageId>reported</messageId>"
                + "<messageType>1001</messageType><messageClass>0</messageClass><senderId>" + A + "</senderId><recipientId>" + B + "</recipientId>");
        awaitFile(folder(A, ECH, "sent"), "reported");
    }
}
