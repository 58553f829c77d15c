package ch.admin.smclient.service;

import ch.admin.smclient.model.Domain;

import org.apache.commons.configuration2.Configuration;
import org.springframework.stereotype.Component;

@Component
public class MessageProcessConfiguration {
    public Configuration getConfiguration(String sedexId, Domain domain) { throw new UnsupportedOperationException("TODO"); }
    public Configuration getScriptConfiguration(Configuration configuration, String type, String subtype, String processName) { throw new UnsupportedOperationException("TODO"); }
}
