/*
 * Cleanup helpers registered as the bean "processCleanerHelper": one cancels a process instance by
 * id, the other removes a temporary directory. Both log failures instead of throwing them.
 * deleteDir escalates from immediate recursive deletion to scheduling deletion at JVM exit. It
 * returns false only when even the exit-time scheduling through FileUtils failed and the plain
 * File fallback had to be used.
 */
package ch.admin.smclient.process.util;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.operaton.bpm.engine.RuntimeService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component("processCleanerHelper")
public class ProcessCleanerHelper {

    /**
     * The logger for this class.
     */
    private static final Logger log = LoggerFactory.getLogger(ProcessCleanerHelper.class);

    private final RuntimeService runtimeService;
    
    public ProcessCleanerHelper(final RuntimeService runtimeService) {
        this.runtimeService = runtimeService;
    }

    public void removeProcess(final String processId) {
        log.info("Remove the processInstance with processId: {}", processId);
        try {
            // "cancel" is recorded as the delete reason. Unknown ids or engine errors are logged
            // at info, with the stack trace only at debug.
            runtimeService.deleteProcessInstance(processId, "cancel");
        } catch (final Exception e) {
            log.info("Exception while deleting process {}: {}", processId, e.getMessage());
            log.debug("Exception while deleting process {}", processId, e);
        }
    }

    public boolean deleteDir(final File tempDir) {
        log.info("Delete temporary directory: {}", tempDir);
        // Both a null argument and a missing directory count as success.
        if (tempDir == null) {
            return true;
        }
        if (!tempDir.exists()) {
            log.debug("Directory {} does not exist", tempDir);
            return true;
        }
        try {
            // forceDelete removes the directory and its contents recursively.
            FileUtils.forceDelete(tempDir);
            return true;
        } catch (final IOException e) {
            log.info("Unable to delete directory {}. Will try to remove when server stops. cause: {}", tempDir, e.getMessage());
            log.debug("Unable to delete directory {}. cause: {}", tempDir, e.getMessage(), e);
            try {
                // Returns true even though the directory remains until the JVM stops.
                FileUtils.forceDeleteOnExit(tempDir);
                return true;
            } catch (final IOException ex) {
                log.info("Unable to delete directory {}. Will try to remove when server stops. cause: {}", tempDir, ex.getMessage());
                log.debug("Unable to delete directory {}. cause: {}", tempDir, ex.getMessage(), ex);
                // Last resort: File.deleteOnExit removes only a file or an empty directory, and
                // the method reports false.
                tempDir.deleteOnExit();
                return false;
            }
        }
    }
}
