/*
 * Checks how ScriptHandler reports a script that outlives its timeout and a script whose file does
 * not exist. It runs against a copy of the sample home. A mocked MessageProcessConfiguration
 * supplies the command and timeout for each call to handle. The two cases run one after the other
 * on the same handler and message, and each one re-stubs the configuration first.
 */
package ch.admin.smclient.service.script;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.service.MessageProcessConfiguration;
import ch.admin.smclient.service.repository.FileRepository;
import ch.admin.smclient.service.script.ScriptHandler.HandleResult;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.configuration2.BaseHierarchicalConfiguration;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the sample scripts and a sleeping one from a copy of the sample home.
 */
class ScriptHandlerTest {

    private static final String PROCESS = "ech0058v4-receive";
    private static final Domain DOMAIN = new Domain(1L, "ech0058v4");

    @TempDir
    Path tmp;

    @Test
    void slowOrMissingScriptGivesItsResult() throws Exception {
        File home = tmp.resolve("home").toFile();
        // Copying to the temp folder lets the test add sleep.sh without changing the shared sample
        // home.
        FileUtils.copyDirectory(new File("home"), home);
        File sleeper = new File(home, "scripts/sleep.sh");
        Files.writeString(sleeper.toPath(), "#!/bin/sh\nsleep 30\n");
        sleeper.setExecutable(true);
        File messageFile = Files.writeString(tmp.resolve("data_m-1.zip"), "zip").toFile();
        Message message = new Message(messageFile);
        message.setMessageType("1001");
        message.setSubMessageType("000101");

        MessageProcessConfiguration configuration = mock(MessageProcessConfiguration.class);
        ScriptHandler handler = new ScriptHandler(configuration, new FileRepository(home));

        // The timeout of 1 is far below the script's 30-second sleep, so handle has to give up on
        // the process instead of letting it finish.
        script(configuration, "scripts/sleep.sh", 1);
        long start = System.nanoTime();
        assertThat(handler.handle(message, "T1-000002-1", PROCESS, DOMAIN)).isEqualTo(HandleResult.TIMEOUT);
        // An elapsed time under 10 seconds (10_000_000_000 ns) shows that handle returned well
        // before the 30-second sleep could end.
        assertThat(System.nanoTime() - start).isLessThan(10_000_000_000L);

        script(configuration, "scripts/missing.sh", 10);
        assertThat(handler.handle(message, "T1-000002-1", PROCESS, DOMAIN)).isEqualTo(HandleResult.MISSING_SCRIPT);
    }

    private static void script(MessageProcessConfiguration configuration, String command, int timeout) {
        BaseHierarchicalConfiguration script = new BaseHierarchicalConfiguration();
        script.addProperty("[@command]", command);
        script.addProperty("[@timeout]", timeout);
        // The any() matchers cover all four arguments, so every lookup gets this script, and a
        // later call to this helper replaces the earlier stub.
        when(configuration.getScriptConfiguration(any(), any(), any(), any())).thenReturn(script);
    }
}
