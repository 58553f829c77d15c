package ch.admin.smclient.util.file;

import java.io.File;

import org.xadisk.bridge.proxies.interfaces.Session;

/**
 * Moves a file into a directory, keeping its name, inside the session.
 */
public class MoveToDirectory implements FileOperation {
    private final File file;
    private final File directory;

    public MoveToDirectory(File file, File directory) {
        this.file = file;
        this.directory = directory;
    }

    @Override
    public void execute(Session session) throws Exception {
        session.moveFile(file, new File(directory, file.getName()));
    }
}
