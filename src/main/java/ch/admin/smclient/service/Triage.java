package ch.admin.smclient.service;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.rules.Usecase;

import java.io.IOException;

import org.springframework.stereotype.Component;

@Component
public class Triage {
    public void executeTriage(Message message, Usecase usecase) throws IOException { throw new UnsupportedOperationException("TODO"); }
}
