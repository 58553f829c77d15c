/*
 * Immutable event payload that pairs a File with a sedexId and DomainParameters. All three are
 * fixed in the constructor and only read back through getters.
 */
package ch.admin.smclient.process.event;

import ch.admin.smclient.service.DomainParameters;

import java.io.File;

public class RemoveFromCacheEvent {

    private final File file;
    private final String sedexId;
    private final DomainParameters domParm;

    /**
     * No argument is checked, so null values are stored and returned as given.
     */
    public RemoveFromCacheEvent(File file, String sedexId, DomainParameters domParm) {
        this.file = file;
        this.sedexId = sedexId;
        this.domParm = domParm;
    }

    public File getFile() {
        return file;
    }

    public String getSedexId() {
        return sedexId;
    }

    public DomainParameters getDomParm() {
        return domParm;
    }

}
