package ch.admin.smclient.service.repository;

import ch.admin.smclient.model.Domain;

import java.io.File;

import org.springframework.stereotype.Repository;

@Repository
public class DirectoryRepository {
    public File getDirectoryLocation(String sedexId, String locationKey, Domain domain) { throw new UnsupportedOperationException("TODO"); }
    public File getSmclientOutbox(String sedexId, Domain domain) { throw new UnsupportedOperationException("TODO"); }
    public File getAdapterInbox(String sedexId, Domain domain) { throw new UnsupportedOperationException("TODO"); }
    public File getAdapterFailedToTransmit(String sedexId, Domain domain) { throw new UnsupportedOperationException("TODO"); }
    public File getSmclientFailed(String sedexId) { throw new UnsupportedOperationException("TODO"); }
    public boolean getShouldSedexReceiptBeAdded(String sedexId, Domain domain) { throw new UnsupportedOperationException("TODO"); }
    public String getElmTimeoutDuration(String sedexId, Domain domain) { throw new UnsupportedOperationException("TODO"); }
    public int getMaxNumMsg(String sedexId, boolean pdfStep, Domain domain) { throw new UnsupportedOperationException("TODO"); }
    public int getMaxSize(String sedexId, boolean pdfStep, Domain domain) { throw new UnsupportedOperationException("TODO"); }
}
