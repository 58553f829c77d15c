/*
 * Deletes depth first through the session's view of the files, so all removals take effect
 * together when the session commits.
 */
package ch.admin.smclient.util.file;

import java.io.File;

import org.xadisk.bridge.proxies.interfaces.Session;

/**
 * Deletes a directory with everything in it, inside the session.
 */
public class DeleteDirectory implements FileOperation {
    private final File directory;

    public DeleteDirectory(File directory) {
        this.directory = directory;
    }

    @Override
    public void execute(Session session) throws Exception {
        delete(session, directory);
    }

    private static void delete(Session session, File file) throws Exception {
        if (session.fileExistsAndIsDirectory(file)) {
            // Children go first so the directory is empty before deleteFile removes it; a plain
            // file skips this loop.
            for (String name : session.listFiles(file)) {
                delete(session, new File(file, name));
            }
        }
        session.deleteFile(file);
    }
}
