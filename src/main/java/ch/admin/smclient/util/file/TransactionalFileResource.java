package ch.admin.smclient.util.file;

import ch.admin.smclient.service.repository.FileRepository;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.stereotype.Component;
import org.xadisk.bridge.proxies.interfaces.Session;
import org.xadisk.bridge.proxies.interfaces.XAFileSystem;
import org.xadisk.bridge.proxies.interfaces.XAFileSystemProxy;
import org.xadisk.filesystem.standalone.StandaloneFileSystemConfiguration;

/**
 * Runs file operations in XADisk transactions: all of an operation's changes are committed
 * together, or none when it fails. The XADisk system folder is {@code <home>/xadisk}.
 */
@Component
public class TransactionalFileResource implements DisposableBean {

    private static final Logger log = LoggerFactory.getLogger(TransactionalFileResource.class);

    private final XAFileSystem xaFileSystem;

    public TransactionalFileResource(FileRepository fileRepository) throws InterruptedException {
        StandaloneFileSystemConfiguration configuration =
                new StandaloneFileSystemConfiguration(new File(fileRepository.getHome(), "xadisk").getPath(), "smclient");
        // no native directory watcher: runs on any processor
        configuration.setSynchronizeDirectoryChanges(false);
        xaFileSystem = XAFileSystemProxy.bootNativeXAFileSystem(configuration);
        xaFileSystem.waitForBootup(-1);
        log.info("XADisk booted in {}", configuration.getXaDiskHome());
    }

    /**
     * Runs the operation in one transaction: commits it, or rolls it back and rethrows the failure
     * unchecked.
     */
    public void executeInTransaction(FileOperation operation) {
        Session session = xaFileSystem.createSessionForLocalTransaction();
        try {
            operation.execute(session);
            session.commit();
        } catch (Exception e) {
            try {
                session.rollback();
            } catch (Exception rollbackFailure) {
                e.addSuppressed(rollbackFailure);
            }
            throw e instanceof RuntimeException runtimeException ? runtimeException
                    : new IllegalStateException("File transaction failed: " + e.getMessage(), e);
        }
    }

    public void delete(File file) {
        executeInTransaction(session -> session.deleteFile(file));
    }

    public void move(File source, File target) {
        executeInTransaction(session -> session.moveFile(source, target));
    }

    @Override
    public void destroy() throws IOException {
        xaFileSystem.shutdown();
    }
}
