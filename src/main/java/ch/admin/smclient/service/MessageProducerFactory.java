/*
 * Chooses, by process name, one of two injected producer beans, so each caller gets the reader for
 * that process's file format.
 */
package ch.admin.smclient.service;

import org.springframework.stereotype.Component;

/**
 * Hands out the producer that reads the files of a process: ELM or eCH-0058.
 */
@Component
public class MessageProducerFactory {

    private final ElmMessageProducer elmMessageProducer;
    private final Ech0058MessageProducer ech0058MessageProducer;

    public MessageProducerFactory(ElmMessageProducer elmMessageProducer, Ech0058MessageProducer ech0058MessageProducer) {
        this.elmMessageProducer = elmMessageProducer;
        this.ech0058MessageProducer = ech0058MessageProducer;
    }

    /**
     * Only a process name that DomainParameters maps to ELM gets the ELM producer; any other
     * result falls back to the eCH-0058 producer.
     */
    public MessageProducer getInstance(String processName) {
        return DomainParameters.valueOfProcessName(processName) == DomainParameters.ELM ? elmMessageProducer : ech0058MessageProducer;
    }
}
