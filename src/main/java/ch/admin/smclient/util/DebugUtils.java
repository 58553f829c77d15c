package ch.admin.smclient.util;

import org.slf4j.Logger;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Logs at debug level whether a Spring transaction is active on the current thread.
 */
public final class DebugUtils {

    private DebugUtils() {
    }

    public static void printTrxStatus(Logger log, String label) {
        if (log.isDebugEnabled()) {
            log.debug("{}: transaction active: {}, name: {}", label, TransactionSynchronizationManager.isActualTransactionActive(),
                    TransactionSynchronizationManager.getCurrentTransactionName());
        }
    }
}
