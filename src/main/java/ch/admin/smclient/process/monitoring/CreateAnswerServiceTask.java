/*
 * Builds a monitoring answer message for the current process execution and stores it as a protocol
 * receipt. doExecute looks up a template by sedexId, message type and answer subtype, then fills a
 * context from process variables plus version and date values. It merges the context into XML,
 * writes the XML to a temp directory, zips it, and creates an envelope file from the parsed XML.
 * The resulting zip/envelope pair is stored in the process state under the recipientId, where
 * MoveAnswerServiceTask later reads it. Any failure is logged and rethrown unchecked.
 */
package ch.admin.smclient.process.monitoring;

import static ch.admin.smclient.process.monitoring.MonitoringVariableNames.ANSWER_SUB_TYPE;
import static ch.admin.smclient.process.monitoring.MonitoringVariableNames.MESSAGE_ID;
import static ch.admin.smclient.process.monitoring.MonitoringVariableNames.MESSAGE_TYPE;
import static ch.admin.smclient.process.monitoring.MonitoringVariableNames.RECIPIENT_ID;
import static ch.admin.smclient.process.monitoring.MonitoringVariableNames.REFERENCE_MESSAGE_ID;
import static ch.admin.smclient.process.monitoring.MonitoringVariableNames.SENDER_ID;
import static ch.admin.smclient.process.monitoring.MonitoringVariableNames.TEST_FLAG;

import ch.admin.smclient.model.Pair;
import ch.admin.smclient.process.basic.SmclientDelegate;
import ch.admin.smclient.process.basic.SmclientExecution;
import ch.admin.smclient.service.MessageHandler;
import ch.admin.smclient.service.MessageParser;
import ch.admin.smclient.service.ProductVersion;
import ch.admin.smclient.service.RepositoryVersionInfo;
import ch.admin.smclient.service.StatusCode;
import ch.admin.smclient.service.repository.FileRepository;
import ch.admin.smclient.util.TemplateMerger;
import ch.admin.smclient.util.ZipTool;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.velocity.tools.generic.DateTool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("createAnswerServiceTask")
public class CreateAnswerServiceTask extends SmclientDelegate {

    private static final Logger LOGGER = LoggerFactory.getLogger(CreateAnswerServiceTask.class);

    /**
     * Passed to the template as "action"; every answer this task creates carries the same value.
     */
    private static final int SUCCESS_ACTION = 9;

    @Autowired
    private FileRepository fileRepository;

    @Autowired
    private MessageHandler messageHandler;

    @Autowired
    private RepositoryVersionInfo repositoryVersionInfo;

    @Autowired
    private ProductVersion productVersion;

    @Override
    protected void doExecute(SmclientExecution smce) {
        try {
            Path template = fileRepository.getMonitoringTemplate(
                    smce.getSedexId(),
                    (String) smce.getVariable(MESSAGE_TYPE),
                    (String) smce.getVariable(ANSWER_SUB_TYPE)
            );

            Map<String, Object> ctx = createContext(smce);

            // The template is located by its path string, and the merged text becomes the complete
            // message XML.
            String content = TemplateMerger.merge(ctx, template.toString());

            File tmpDir = ZipTool.createTempDir("ma");
            // The XML goes into the temp directory under the fixed message file name taken from
            // StatusCode.MessageType.
            File messageLocation = new File(tmpDir, StatusCode.MessageType.MESSAGE_XML_NAME.getFileName());

            writeFile(messageLocation, content);

            File zipFile = new File(tmpDir, ZipTool.getMessageNamePrefix("message.zip"));
            zipFile.createNewFile();
            // The archive returned by addFilesToZip is used from here on, instead of the empty
            // file created just above.
            zipFile = ZipTool.addFilesToZip(zipFile, new File[]{messageLocation});

            // The envelope location is derived from the zip, and its content comes from parsing
            // the XML. This step must therefore follow both writeFile and the zipping.
            File sedexHeaderFile = MessageHandler.createEnvelopeFileLocation(zipFile);
            messageHandler.createEnvelopeFile(sedexHeaderFile, MessageParser.parseMessage(messageLocation));
            // Stored under the recipientId so MoveAnswerServiceTask can fetch the same pair
            // through getProtocolReceipt: first the zip, second the envelope.
            smce.getProcessState().addProtocolReceipt(smce.getRecipientId(), new Pair<>(zipFile, sedexHeaderFile));

        } catch (Exception ex) {
            // Checked IO, template and parsing failures are wrapped so that they leave doExecute
            // as an unchecked exception and fail this process step.
            LOGGER.warn("Execute the CreateAnswerServiceTask failed.", ex);
            throw new RuntimeException("Execute the CreateAnswerServiceTask failed.", ex);
        }
    }

    private void writeFile(File messageLocation, String content) throws IOException {
        // Try-with-resources closes the stream even if the write fails. The explicit UTF-8 keeps
        // the bytes independent of the platform default charset.
        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(messageLocation))) {
            IOUtils.write(content, out, StandardCharsets.UTF_8);
        }
    }

    private Map<String, Object> createContext(SmclientExecution smce) {
        // Each process variable is stored under its own name as the template key; for example, the
        // messageId variable's value becomes $messageId. Whatever getVariable returns, null
        // included, goes into the HashMap.
        Map<String, Object> ctx = new HashMap<>();

        addProcessVarToMap(ctx, smce, REFERENCE_MESSAGE_ID);
        addProcessVarToMap(ctx, smce, MESSAGE_ID);
        addProcessVarToMap(ctx, smce, SENDER_ID);
        addProcessVarToMap(ctx, smce, RECIPIENT_ID);
        addProcessVarToMap(ctx, smce, MESSAGE_TYPE);
        addProcessVarToMap(ctx, smce, ANSWER_SUB_TYPE);
        addProcessVarToMap(ctx, smce, TEST_FLAG);

        ctx.put("productVersion", productVersion);
        // The version name is looked up per sedexId, so different sedexIds can produce different
        // names.
        ctx.put("repoVersionName", repositoryVersionInfo.getVersionName(smce.getSedexId()));
        // "date" is a Velocity DateTool for formatting inside the template, while "messageDate" is
        // the moment this context was built.
        ctx.put("date", new DateTool());
        ctx.put("messageDate", new Date());
        ctx.put("action", SUCCESS_ACTION);

        return ctx;
    }

    private void addProcessVarToMap(Map<String, Object> ctx, SmclientExecution smce, String variableName) {
        ctx.put(variableName, smce.getVariable(variableName));
    }
}
