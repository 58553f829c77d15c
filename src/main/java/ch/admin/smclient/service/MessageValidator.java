package ch.admin.smclient.service;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Message;

import java.io.File;
import java.io.IOException;

import org.springframework.stereotype.Component;
import org.xml.sax.InputSource;

@Component
public class MessageValidator {

    public enum ReceiptType {
        SUCCESS, INFORMATION, ERROR, FATAL, UNKNOWN
    }

    public ValidationResult validateMessage(String sedexId, boolean forSending, Message message, DomainParameters domain) { throw new UnsupportedOperationException("TODO"); }
    public StatusCode checkAttachmentReferences(String sedexId, MessageContentHandler handler, File zip) { throw new UnsupportedOperationException("TODO"); }
    public StatusCode checkAttachmentReferences(String sedexId, MessageContentHandler handler, File zip, String entryName) { throw new UnsupportedOperationException("TODO"); }
    public ReceiptType isPositiveReceipt(File receipt) { throw new UnsupportedOperationException("TODO"); }
    public ValidationResult validateGroupedMessageRecipients(String sedexId, Message message) { throw new UnsupportedOperationException("TODO"); }
    public boolean shouldMessageBeValidated(String sedexId, File zip, String type, String subtype, Domain domain) { throw new UnsupportedOperationException("TODO"); }
    public ValidationResult checkValidFile(String sedexId, InputSource source, String entryName) { throw new UnsupportedOperationException("TODO"); }
    public boolean canSend(Message message) { throw new UnsupportedOperationException("TODO"); }
    public void addProtocolRecieptToMessage(File message, File receipt) throws IOException { throw new UnsupportedOperationException("TODO"); }
}
