package ch.admin.smclient.util.file;

import org.xadisk.bridge.proxies.interfaces.Session;

/**
 * Work on files inside one XADisk session; it commits or rolls back as a whole.
 */
@FunctionalInterface
public interface FileOperation {
    void execute(Session session) throws Exception;
}
