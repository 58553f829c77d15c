package ch.admin.smclient.util.file;

import java.io.File;

import org.xadisk.bridge.proxies.interfaces.Session;

public class MoveToDirectory implements FileOperation {
    private final File file;
    private final File directory;

    public MoveToDirectory(File file, File directory) {
        this.file = file;
        this.directory = directory;
    }

    @Override
    public void execute(Session session) throws Exception { throw new UnsupportedOperationException("TODO"); }
}
