package ch.admin.smclient.util.file;

import java.io.File;

import org.xadisk.bridge.proxies.interfaces.Session;

public class DeleteDirectory implements FileOperation {
    private final File directory;

    public DeleteDirectory(File directory) {
        this.directory = directory;
    }

    @Override
    public void execute(Session session) throws Exception { throw new UnsupportedOperationException("TODO"); }
}
