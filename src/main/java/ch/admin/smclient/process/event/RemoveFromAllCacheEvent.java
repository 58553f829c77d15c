/*
 * Immutable event payload holding a single File, set once in the constructor and exposed
 * read-only.
 */
package ch.admin.smclient.process.event;

import java.io.File;

public class RemoveFromAllCacheEvent {

    private final File file;

    public RemoveFromAllCacheEvent(final File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

}
