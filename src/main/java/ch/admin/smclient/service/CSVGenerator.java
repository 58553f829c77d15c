package ch.admin.smclient.service;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.rules.Usecase;
import ch.admin.smclient.service.exceptions.MessageTooBigException;

import org.springframework.stereotype.Component;

@Component
public class CSVGenerator {
    public void generateCSV(Message message, Usecase usecase) throws MessageTooBigException { throw new UnsupportedOperationException("TODO"); }
}
