/*
 * Adds a CSV rendering of a message to its zip. It finds the csv stylesheet of the message
 * definition and checks message.xml against the mandant's size limit for the eCH-0058 v4 domain.
 * It then transforms message.xml into a temporary file and adds that file to the zip. Only the
 * size check throws the checked MessageTooBigException; I/O and transform failures come out
 * unchecked. The temporary directory is removed on every path.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.rules.Usecase;
import ch.admin.smclient.service.exceptions.MessageTooBigException;
import ch.admin.smclient.service.repository.DirectoryRepository;
import ch.admin.smclient.service.repository.FileRepository;
import ch.admin.smclient.util.ZipTool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Transforms a message's message.xml with the XSLT of its message definition (element {@code csv}
 * in the repository of smclient.xml, text output) and adds the result as message.csv to the
 * message zip.
 */
@Component
public class CSVGenerator {

    private static final Logger log = LoggerFactory.getLogger(CSVGenerator.class);
    private static final String CSV_NAME = "message.csv";

    private final FileRepository fileRepository;
    private final DirectoryRepository directoryRepository;
    private final DomainRepository domainRepository;

    public CSVGenerator(FileRepository fileRepository, DirectoryRepository directoryRepository,
            DomainRepository domainRepository) {
        this.fileRepository = fileRepository;
        this.directoryRepository = directoryRepository;
        this.domainRepository = domainRepository;
    }

    public void generateCSV(Message message, Usecase usecase) throws MessageTooBigException {
        File zip = message.getMessageLocation();
        log.info("Generating CSV for message {} ({}), usecase {}", message.getMessageId(), zip, usecase);
        File xsl = PDFGenerator.findStylesheet(fileRepository, message, "csv");
        // A missing stylesheet, or a path that is not a regular file, fails before the zip is
        // opened or any temporary file exists.
        if (xsl == null || !xsl.isFile()) {
            throw new IllegalStateException("No CSV stylesheet for message type " + message.getMessageType()
                    + "/" + message.getSubMessageType() + ": " + xsl);
        }
        // The domain is looked up by name on each call; findByName returns null when the row is
        // absent, and that null is passed on to getMaxSize as it is.
        Domain domain = domainRepository.findByName(DomainParameters.ECH0058V4.getName());
        int maxSize = directoryRepository.getMaxSize(message.getMandant().getSedexId(), false, domain);
        File tempDir = null;
        try {
            // The size check runs before the temporary directory is created, so a message that is
            // too big throws with tempDir still null and the finally block has nothing to delete.
            if (ZipTool.isXMLMessageSizeBiggerThan(maxSize, zip)) {
                throw new MessageTooBigException("Message too big for CSV (max. " + maxSize + " bytes)",
                        "message.xml of " + zip + " is bigger than " + maxSize + " bytes, no CSV generated");
            }
            tempDir = ZipTool.createTempDir("csv");
            File csv = new File(tempDir, CSV_NAME);
            // Try-with-resources closes the output, the entry stream and the zip before the zip is
            // rewritten below, so the CSV is fully flushed and the zip is no longer held open.
            try (ZipFile zipFile = new ZipFile(zip); InputStream in = PDFGenerator.openMessageXml(zipFile);
                    OutputStream out = Files.newOutputStream(csv.toPath())) {
                // A new transformer is compiled from the stylesheet on every call; its output is
                // whatever the stylesheet emits, written byte for byte into message.csv.
                TransformerFactory.newInstance().newTransformer(new StreamSource(xsl))
                        .transform(new StreamSource(in), new StreamResult(out));
            }
            // The entry takes the name message.csv from the temporary file.
            ZipTool.addFilesToZip(zip, true, new File[] {csv});
        } catch (IOException e) {
            throw new UncheckedIOException("I/O error while generating the CSV for " + zip, e);
        } catch (TransformerException e) {
            throw new IllegalStateException("Transforming " + zip + " with " + xsl + " failed", e);
        } finally {
            // tempDir is null when the failure happened before createTempDir, e.g. in the size
            // check.
            if (tempDir != null) {
                FileUtils.deleteQuietly(tempDir);
            }
        }
        log.info("CSV added to {}", zip);
    }
}
