package ch.admin.smclient.service;

import org.springframework.stereotype.Component;

@Component
public class MessageProducerFactory {
    public MessageProducer getInstance(String processName) { throw new UnsupportedOperationException("TODO"); }
}
