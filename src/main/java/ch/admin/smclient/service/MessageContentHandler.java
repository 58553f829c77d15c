package ch.admin.smclient.service;

import java.io.IOException;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class MessageContentHandler {
    public MessageContentHandler(ZipFile zip) throws IOException { throw new UnsupportedOperationException("TODO"); }
    public MessageContentHandler(ZipFile zip, ZipArchiveEntry entry) throws IOException { throw new UnsupportedOperationException("TODO"); }
    public String getSubject() { throw new UnsupportedOperationException("TODO"); }
    public String getAction() { throw new UnsupportedOperationException("TODO"); }
    public String getSubMessageType() { throw new UnsupportedOperationException("TODO"); }
    public String getMessageId() { throw new UnsupportedOperationException("TODO"); }
    public String getRecipientId() { throw new UnsupportedOperationException("TODO"); }
    public String getMessageType() { throw new UnsupportedOperationException("TODO"); }
    public String getSenderId() { throw new UnsupportedOperationException("TODO"); }
    public List<String> getAttachments() { throw new UnsupportedOperationException("TODO"); }
}
