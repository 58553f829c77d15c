/*
 * Runs PDF and CSV generation on a copied sample home with one type 1001 message zip whose mandant
 * is T1-000002-1. Both generators share mocked directory and domain repositories. The domain
 * lookup returns "ech0058v4", and getMaxSize defaults to a limit large enough for the small zip.
 * Each test then lowers the limit for one exact argument set to force MessageTooBigException. The
 * generators write into the message's own zip, which is why the CSV is read back from the message
 * location.
 */
package ch.admin.smclient.service;

import static ch.admin.smclient.service.TestMessages.zip;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import ch.admin.smclient.model.Domain;
import ch.admin.smclient.model.Mandant;
import ch.admin.smclient.model.Message;
import ch.admin.smclient.model.rules.Usecase;
import ch.admin.smclient.service.exceptions.MessageTooBigException;
import ch.admin.smclient.service.exceptions.MissingFopXsltException;
import ch.admin.smclient.service.repository.DirectoryRepository;
import ch.admin.smclient.service.repository.FileRepository;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * PDF and CSV generation on a copy of the sample home with a small message zip of type 1001.
 */
class PDFAndCSVGeneratorTest {

    @TempDir
    Path tmp;
    FileRepository fileRepository;
    Message message;
    DirectoryRepository directoryRepository = mock(DirectoryRepository.class);
    DomainRepository domainRepository = mock(DomainRepository.class);

    @BeforeEach
    void setUp() throws Exception {
        fileRepository = TestMessages.repository(tmp);
        // The zip holds one entry, message.xml, so both generators work on a single small
        // document.
        message = new Message(zip(tmp.resolve("data_m-42.zip").toFile(), "message.xml",
                TestMessages.message("m-42", "T1-000001-1", "T1-000002-1")));
        message.setMandant(new Mandant("T1-000002-1"));
        message.setMessageType("1001");
        message.setSubMessageType("000101");
        when(domainRepository.findByName("ech0058v4")).thenReturn(new Domain(1L, "ech0058v4"));
        // A limit of 1,000,000 lets generation pass unless a narrower stub for specific arguments
        // overrides it.
        when(directoryRepository.getMaxSize(anyString(), anyBoolean(), any())).thenReturn(1_000_000);
    }

    @Test
    void pdfFailsWithoutStylesheetOrWhenTooBig() throws Exception {
        PDFGenerator pdfGenerator = new PDFGenerator(fileRepository, directoryRepository, domainRepository);
        message.setMessageType("2001");
        // Type 2001 has no FOP stylesheet in the sample home, so PDF generation stops before any
        // size check.
        assertThatThrownBy(() -> pdfGenerator.generatePDF(message, Usecase.RECEIVED))
                .isInstanceOf(MissingFopXsltException.class);

        message.setMessageType("1001");
        // The limit is stubbed only for the true flag and an equal Domain, so the PDF path is the
        // one asking with true; a limit of 100 is below the zip's size.
        when(directoryRepository.getMaxSize("T1-000002-1", true, new Domain(1L, "ech0058v4"))).thenReturn(100);
        assertThatThrownBy(() -> pdfGenerator.generatePDF(message, Usecase.RECEIVED))
                .isInstanceOf(MessageTooBigException.class);
    }

    @Test
    void csvHasOneLinePerPerson() throws Exception {
        CSVGenerator csvGenerator = new CSVGenerator(fileRepository, directoryRepository, domainRepository);
        // The CSV is added to the message's zip as message.csv.
        csvGenerator.generateCSV(message, Usecase.RECEIVED);

        try (ZipFile zip = new ZipFile(message.getMessageLocation())) {
            // One line per person: the message id, then the name and birth date from the content,
            // separated by semicolons and ending in a newline.
            assertThat(new String(zip.getInputStream(zip.getEntry("message.csv")).readAllBytes(), StandardCharsets.UTF_8))
                    .isEqualTo("m-42;Anna;1980-04-12\n");
        }

        // The CSV asks for its limit with false, so only this stub makes it fail; the PDF stub
        // with true would not affect it.
        when(directoryRepository.getMaxSize("T1-000002-1", false, new Domain(1L, "ech0058v4"))).thenReturn(100);
        assertThatThrownBy(() -> csvGenerator.generateCSV(message, Usecase.RECEIVED))
                .isInstanceOf(MessageTooBigException.class);
    }
}
