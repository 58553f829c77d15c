package ch.admin.smclient.service;

import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.rules.Usecase;
import ch.admin.smclient.service.exceptions.FopIoException;
import ch.admin.smclient.service.exceptions.FopTransformationException;
import ch.admin.smclient.service.exceptions.MessageLockedException;
import ch.admin.smclient.service.exceptions.MessageTooBigException;
import ch.admin.smclient.service.exceptions.MissingFopXsltException;
import ch.admin.smclient.service.exceptions.PDFANotPossibleException;

import org.springframework.stereotype.Component;

@Component
public class PDFGenerator {
    public void generatePDF(Message message, Usecase usecase) throws MessageTooBigException, FopTransformationException,
            FopIoException, MissingFopXsltException, PDFANotPossibleException, MessageLockedException { throw new UnsupportedOperationException("TODO"); }
}
