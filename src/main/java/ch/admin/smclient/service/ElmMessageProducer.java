package ch.admin.smclient.service;

import ch.admin.smclient.model.Message;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class ElmMessageProducer implements MessageProducer {
    public static String getMunicipalityId(String entryName) { throw new UnsupportedOperationException("TODO"); }
    @Override
    public Map<String, Message> parseMessageToSend(File file) throws IOException { throw new UnsupportedOperationException("TODO"); }
    @Override
    public Message parseReceivedMessage(File file) throws IOException { throw new UnsupportedOperationException("TODO"); }
    @Override
    public boolean isProtocolReceipt(Message message) { throw new UnsupportedOperationException("TODO"); }
}
