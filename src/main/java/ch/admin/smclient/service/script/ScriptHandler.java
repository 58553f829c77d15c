/*
 * Resolves the script configured for a message from the mandant's domain settings, runs it as a
 * child process and maps the outcome to a HandleResult. The command path is stored per thread
 * before any check, so a later getScriptPath on the same thread names the script even for
 * MISSING_SCRIPT. Merged output goes to a temp file that logOutput writes to the log and deletes
 * when handle returns, on every path once that file exists.
 */
package ch.admin.smclient.service.script;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.MessageProcessConfiguration;
import ch.admin.smclient.service.repository.FileRepository;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration2.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Runs the script that the mandant's domain configures for a message's type, subtype and process:
 * the command (relative to the home folder, which is also its working directory) gets the message
 * file's absolute path as its one argument and must end with exit code 0 within its timeout
 * (seconds). Its output goes to the log.
 */
@Component
public class ScriptHandler {

    private static final Logger log = LoggerFactory.getLogger(ScriptHandler.class);

    /**
     * OK comes only from exit code 0; FAILED covers a nonzero exit, an I/O failure and an
     * interrupt.
     */
    public enum HandleResult {
        OK, TIMEOUT, FAILED, MISSING_SCRIPT, FAILED_TO_CREATE_FOLDER
    }

    private final MessageProcessConfiguration messageProcessConfiguration;
    private final FileRepository fileRepository;
    /** The script of the last {@link #handle} call of the current thread (the caller reads it after the call). */
    private final ThreadLocal<String> scriptPath = new ThreadLocal<>();

    public ScriptHandler(MessageProcessConfiguration messageProcessConfiguration, FileRepository fileRepository) {
        this.messageProcessConfiguration = messageProcessConfiguration;
        this.fileRepository = fileRepository;
    }

    public HandleResult handle(Message message, String sedexId, String processName, Domain domain) {
        Configuration script = messageProcessConfiguration.getScriptConfiguration(
                messageProcessConfiguration.getConfiguration(sedexId, domain),
                message.getMessageType(), message.getSubMessageType(), processName);
        File home = fileRepository.getHome();
        String command = script == null ? null : script.getString("[@command]");
        File commandFile = command == null ? null : new File(home, command);
        // Overwritten on every call, so a script without a command stores null and clears the
        // previous call's path.
        scriptPath.set(commandFile == null ? null : commandFile.getPath());
        // A file that exists but lacks execute permission is reported as missing too.
        if (commandFile == null || !commandFile.isFile() || !commandFile.canExecute()) {
            log.error("Script {} for message {} is missing or not executable", commandFile, message.getMessageId());
            return HandleResult.MISSING_SCRIPT;
        }
        int timeout = script.getInt("[@timeout]");
        File output = null;
        Process process = null;
        try {
            // If creating the temp file fails, output stays null and the finally block skips the
            // logging.
            output = File.createTempFile("script", ".log");
            process = new ProcessBuilder(commandFile.getPath(), message.getMessageLocation().getAbsolutePath())
                    .directory(home).redirectErrorStream(true).redirectOutput(output).start();
            // waitFor returns false when the timeout elapses first; a timeout of 0 gives up at
            // once unless the script has already ended.
            if (!process.waitFor(timeout, TimeUnit.SECONDS)) {
                // Descendants are killed first so that programs the script started do not keep
                // running after it.
                process.descendants().forEach(ProcessHandle::destroyForcibly);
                process.destroyForcibly();
                log.error("Script {} for message {} did not end within {} s", commandFile, message.getMessageId(), timeout);
                return HandleResult.TIMEOUT;
            }
            int exitCode = process.exitValue();
            log.info("Script {} for message {} ended with exit code {}", commandFile, message.getMessageId(), exitCode);
            return exitCode == 0 ? HandleResult.OK : HandleResult.FAILED;
        } catch (IOException e) {
            log.error("Script " + commandFile + " for message " + message.getMessageId() + " could not be run", e);
            return HandleResult.FAILED;
        } catch (InterruptedException e) {
            // process is set here, since waitFor is the only call that throws this; the interrupt
            // flag is restored for the caller.
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            return HandleResult.FAILED;
        } finally {
            logOutput(commandFile, output);
        }
    }

    public String getScriptPath() {
        return scriptPath.get();
    }

    private void logOutput(File commandFile, File output) {
        if (output == null) {
            return;
        }
        try {
            String text = new String(Files.readAllBytes(output.toPath())).strip();
            if (!text.isEmpty()) {
                log.info("Output of script {}:\n{}", commandFile, text);
            }
        } catch (IOException e) {
            log.warn("Output of script {} unreadable: {}", commandFile, e.getMessage());
        }
        // Deleted even when reading failed.
        output.delete();
    }
}
