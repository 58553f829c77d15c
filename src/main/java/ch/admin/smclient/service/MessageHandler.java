package ch.admin.smclient.service;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.Pair;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.springframework.stereotype.Component;

@Component
public class MessageHandler {
    public static File createEnvelopeFileLocation(File dataFile) { throw new UnsupportedOperationException("TODO"); }
    public void createEnvelopeFile(File envelope, Document message, Map<String, Object> params) throws IOException { throw new UnsupportedOperationException("TODO"); }
    public void createEnvelopeFile(File envelope, Document message) throws IOException { throw new UnsupportedOperationException("TODO"); }
    public void createErrorXml(Message message, StatusCode code, String errorText) { throw new UnsupportedOperationException("TODO"); }
    public void createErrorXml(Message message, ValidationResult result, String errorText) throws IOException { throw new UnsupportedOperationException("TODO"); }
    public void createErrorXml(Message message, ValidationResult result, String errorText, String suffix) throws IOException { throw new UnsupportedOperationException("TODO"); }
    public void createErrorXml(Message message, ValidationResult result, String errorText, Message internalMessage, String suffix, List<File> collected) throws IOException { throw new UnsupportedOperationException("TODO"); }
    public Map<String, Message> parseMessageToSend(File file, String processName) throws IOException { throw new UnsupportedOperationException("TODO"); }
    public Message parseReceivedMessage(File file, String processName) throws IOException { throw new UnsupportedOperationException("TODO"); }
    public Message parseEnvelope(File envelope) throws IOException { throw new UnsupportedOperationException("TODO"); }
    public Message parseReceipt(File receipt) throws IOException { throw new UnsupportedOperationException("TODO"); }
    public Pair<File, File> createSedexMessage(File message) { throw new UnsupportedOperationException("TODO"); }
}
