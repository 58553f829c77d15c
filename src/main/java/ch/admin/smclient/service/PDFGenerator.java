/*
 * Turns a message's message.xml into a PDF and stores it inside the message zip. generatePDF first
 * checks the stylesheet, the writability of the zip and the size of message.xml, then renders into
 * a temporary directory and adds the file to the zip. Rendering runs an XSLT from the repository
 * stylesheet into an Apache FOP handler that writes the PDF. The helpers that locate a
 * definition's stylesheet and open message.xml are static and package-visible.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.rules.Usecase;
import ch.admin.smclient.service.exceptions.FopIoException;
import ch.admin.smclient.service.exceptions.FopTransformationException;
import ch.admin.smclient.service.exceptions.MessageLockedException;
import ch.admin.smclient.service.exceptions.MessageTooBigException;
import ch.admin.smclient.service.exceptions.MissingFopXsltException;
import ch.admin.smclient.service.exceptions.PDFANotPossibleException;
import ch.admin.smclient.service.repository.DirectoryRepository;
import ch.admin.smclient.service.repository.FileRepository;
import ch.admin.smclient.util.ZipTool;
import ch.admin.smclient.util.file.FileUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.Fop;
import org.apache.fop.apps.FopFactory;
import org.apache.fop.apps.MimeConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Renders a message's message.xml with the XSL-FO stylesheet of its message definition (element
 * {@code pdf} in the repository of smclient.xml) and adds the result as message.pdf to the message
 * zip.
 */
@Component
public class PDFGenerator {

    private static final Logger log = LoggerFactory.getLogger(PDFGenerator.class);
    /**
     * Entry name the rendered file takes inside the message zip.
     */
    private static final String PDF_NAME = "message.pdf";

    private final FileRepository fileRepository;
    private final DirectoryRepository directoryRepository;
    private final DomainRepository domainRepository;
    private final FopFactory fopFactory;

    public PDFGenerator(FileRepository fileRepository, DirectoryRepository directoryRepository,
            DomainRepository domainRepository) {
        this.fileRepository = fileRepository;
        this.directoryRepository = directoryRepository;
        this.domainRepository = domainRepository;
        // The repository home is the FOP base URI, so relative resource references met while
        // rendering resolve against it.
        this.fopFactory = FopFactory.newInstance(fileRepository.getHome().toURI());
    }

    public void generatePDF(Message message, Usecase usecase) throws MessageTooBigException, FopTransformationException,
            FopIoException, MissingFopXsltException, PDFANotPossibleException, MessageLockedException {
        File zip = message.getMessageLocation();
        String sedexId = message.getMandant().getSedexId();
        log.info("Generating PDF for message {} ({}), usecase {}", message.getMessageId(), zip, usecase);

        // All checks run before any temporary file exists: missing stylesheet, unwritable zip,
        // then oversized message.xml.
        File xsl = findStylesheet(fileRepository, message, "pdf");
        if (xsl == null || !xsl.isFile()) {
            // When no stylesheet is configured, xsl is null and the exception text ends in ":
            // null".
            throw new MissingFopXsltException("No XSL-FO stylesheet for message type " + message.getMessageType()
                    + "/" + message.getSubMessageType() + ": " + xsl, null);
        }
        if (!FileUtils.isFileWritable(zip)) {
            throw new MessageLockedException("Message is locked", "Message " + zip + " is not writable");
        }
        // The size limit is always taken for the ECH0058V4 domain entry, whatever domain the
        // message belongs to.
        Domain domain = domainRepository.findByName(DomainParameters.ECH0058V4.getName());
        int maxSize = directoryRepository.getMaxSize(sedexId, true, domain);
        File tempDir = null;
        try {
            // MessageTooBigException is not an IOException, so it leaves the method unwrapped;
            // tempDir is still null then and finally deletes nothing.
            if (ZipTool.isXMLMessageSizeBiggerThan(maxSize, zip)) {
                throw new MessageTooBigException("Message too big for PDF (max. " + maxSize + " bytes)",
                        "message.xml of " + zip + " is bigger than " + maxSize + " bytes, no PDF generated");
            }
            tempDir = ZipTool.createTempDir("pdf");
            File pdf = new File(tempDir, PDF_NAME);
            // The PDF is rendered into its own file first, so a failed render throws before the
            // zip is touched and leaves it as it was.
            render(zip, xsl, pdf);
            ZipTool.addFilesToZip(zip, true, new File[] {pdf});
        } catch (IOException e) {
            // I/O failures while checking size, creating the temp dir, rendering or updating the
            // zip, including a missing message.xml, surface as FopIoException.
            throw new FopIoException("I/O error while generating the PDF for " + zip, e);
        } finally {
            // Null when a failure came before the directory was created.
            if (tempDir != null) {
                org.apache.commons.io.FileUtils.deleteQuietly(tempDir);
            }
        }
        log.info("PDF added to {}", zip);
    }

    private void render(File zip, File xsl, File pdf) throws IOException, FopTransformationException {
        // Resources close in reverse order, so the buffered PDF stream is flushed and closed
        // before the zip file is; the PDF file is complete only after this block.
        try (ZipFile zipFile = new ZipFile(zip);
                InputStream in = openMessageXml(zipFile);
                OutputStream out = new BufferedOutputStream(Files.newOutputStream(pdf.toPath()))) {
            Fop fop = fopFactory.newFop(MimeConstants.MIME_PDF, out);
            // A new transformer is compiled from the stylesheet on each call; it feeds its output
            // as SAX events straight into FOP's handler, which writes PDF bytes to out.
            Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(xsl));
            transformer.transform(new StreamSource(in), new SAXResult(fop.getDefaultHandler()));
        } catch (FOPException | TransformerException e) {
            throw new FopTransformationException("Rendering " + zip + " with " + xsl + " failed", e);
        }
    }

    /**
     * The message.xml entry of the zip; IOException when there is none.
     */
    static InputStream openMessageXml(ZipFile zipFile) throws IOException {
        String name = StatusCode.MessageType.MESSAGE_XML_NAME.getFileName();
        ZipEntry entry = zipFile.getEntry(name);
        // A zip without message.xml fails with an IOException naming the zip instead of returning
        // null.
        if (entry == null) {
            throw new IOException(name + " missing in " + zipFile.getName());
        }
        return zipFile.getInputStream(entry);
    }

    /**
     * The stylesheet that the message definition of the message's type and subtype names in the
     * given element ({@code pdf} or {@code csv}), or null when none is configured.
     */
    static File findStylesheet(FileRepository fileRepository, Message message, String element) {
        // Empty, and so null, when no definition exists for the type and subtype or it lacks the
        // element; the element's value is taken relative to the repository home.
        return fileRepository.getDefinition(message.getMessageType(), message.getSubMessageType())
                .map(definition -> definition.getString(element))
                .map(path -> new File(fileRepository.getHome(), path))
                .orElse(null);
    }
}
