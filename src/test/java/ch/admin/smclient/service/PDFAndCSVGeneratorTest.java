package ch.admin.smclient.service;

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

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * PDF and CSV generation on a copy of the sample home with a small message zip of type 1001.
 */
class PDFAndCSVGeneratorTest {

    static final String MESSAGE_XML = """
            <?xml version="1.0" encoding="UTF-8"?>
            <message xmlns="http://www.example.org/xmlns/sample-1001/1">
              <header>
                <senderId>T1-000001-1</senderId>
                <recipientId>T1-000002-1</recipientId>
                <messageId>m-42</messageId>
                <messageType>1001</messageType>
                <subMessageType>000101</subMessageType>
                <subject>Test subject</subject>
                <messageDate>2024-05-01T10:00:00</messageDate>
                <action>1</action>
                <testDeliveryFlag>true</testDeliveryFlag>
              </header>
              <content>
                <person><name>Anna Muster</name><birthDate>1980-01-02</birthDate></person>
                <person><name>Beat Beispiel</name><birthDate>1975-12-31</birthDate></person>
              </content>
            </message>
            """;

    @TempDir
    Path tmp;
    File home;
    Message message;
    DirectoryRepository directoryRepository = mock(DirectoryRepository.class);
    DomainRepository domainRepository = mock(DomainRepository.class);

    @BeforeEach
    void setUp() throws Exception {
        home = tmp.resolve("home").toFile();
        FileUtils.copyDirectory(new File("home"), home);
        message = new Message(createZip(tmp.resolve("data_m-42.zip").toFile()));
        message.setMandant(new Mandant("T1-000002-1"));
        message.setMessageId("m-42");
        message.setMessageType("1001");
        message.setSubMessageType("000101");
        when(domainRepository.findByName("ech0058v4")).thenReturn(new Domain(1L, "ech0058v4"));
        when(directoryRepository.getMaxSize(anyString(), anyBoolean(), any())).thenReturn(1_000_000);
    }

    static File createZip(File zip) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            out.putNextEntry(new ZipEntry("message.xml"));
            out.write(MESSAGE_XML.strip().getBytes(StandardCharsets.UTF_8));
            out.closeEntry();
        }
        return zip;
    }

    static byte[] entry(File zip, String name) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip)) {
            ZipEntry entry = zipFile.getEntry(name);
            assertThat(entry).as(name).isNotNull();
            return zipFile.getInputStream(entry).readAllBytes();
        }
    }

    private PDFGenerator pdfGenerator() throws Exception {
        return new PDFGenerator(new FileRepository(home), directoryRepository, domainRepository);
    }

    @Test
    void pdfIsAddedToTheZip() throws Exception {
        pdfGenerator().generatePDF(message, Usecase.RECEIVED);

        byte[] pdf = entry(message.getMessageLocation(), "message.pdf");
        assertThat(new String(pdf, 0, 4, StandardCharsets.ISO_8859_1)).isEqualTo("%PDF");
        assertThat(entry(message.getMessageLocation(), "message.xml")).isNotEmpty();
    }

    @Test
    void pdfFailsWithoutStylesheetOrWhenTooBig() throws Exception {
        PDFGenerator pdfGenerator = pdfGenerator();
        message.setMessageType("2001");
        assertThatThrownBy(() -> pdfGenerator.generatePDF(message, Usecase.RECEIVED))
                .isInstanceOf(MissingFopXsltException.class);

        message.setMessageType("1001");
        when(directoryRepository.getMaxSize("T1-000002-1", true, new Domain(1L, "ech0058v4"))).thenReturn(100);
        assertThatThrownBy(() -> pdfGenerator.generatePDF(message, Usecase.RECEIVED))
                .isInstanceOf(MessageTooBigException.class)
                .satisfies(e -> assertThat(((MessageTooBigException) e).getShortMessage()).isNotBlank());

        Files.delete(home.toPath().resolve("repository/sample-1001-fo.xsl"));
        assertThatThrownBy(() -> pdfGenerator.generatePDF(message, Usecase.RECEIVED))
                .isInstanceOf(MissingFopXsltException.class);
    }

    @Test
    void csvHasOneLinePerPerson() throws Exception {
        CSVGenerator csvGenerator = new CSVGenerator(new FileRepository(home), directoryRepository, domainRepository);
        csvGenerator.generateCSV(message, Usecase.RECEIVED);

        assertThat(new String(entry(message.getMessageLocation(), "message.csv"), StandardCharsets.UTF_8))
                .isEqualTo("m-42;Anna Muster;1980-01-02\nm-42;Beat Beispiel;1975-12-31\n");

        when(directoryRepository.getMaxSize("T1-000002-1", false, new Domain(1L, "ech0058v4"))).thenReturn(100);
        assertThatThrownBy(() -> csvGenerator.generateCSV(message, Usecase.RECEIVED))
                .isInstanceOf(MessageTooBigException.class);
    }
}
