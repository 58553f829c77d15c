/*
 * Tracks whether the application context is up, inside one EJB singleton: contextInitialized sets
 * a flag, contextDestroyed clears it, and isInitialized reports it to callers.
 */
package ch.admin.smclient.process.util;

import javax.ejb.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("squid:S1186")
@Singleton
public class ContextInitializationHelper {

    private static final Logger log = LoggerFactory.getLogger(ContextInitializationHelper.class);

    /**
     * Starts false, so isInitialized returns false until contextInitialized has run.
     */
    private boolean initialized;

    public void contextInitialized() {
        initialized = true;
        log.info("Seam is done initializing");
    }

    public void contextDestroyed() {
        initialized = false;
        log.info("Seam is about to shutdown");
    }

    public boolean isInitialized() {
        return initialized;
    }

}
