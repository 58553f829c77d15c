package ch.admin.smclient.util.file;

import java.io.File;

import org.springframework.stereotype.Component;

@Component
public class TransactionalFileResource {
    public void executeInTransaction(FileOperation operation) { throw new UnsupportedOperationException("TODO"); }
    public void delete(File file) { throw new UnsupportedOperationException("TODO"); }
    public void move(File source, File target) { throw new UnsupportedOperationException("TODO"); }
}
