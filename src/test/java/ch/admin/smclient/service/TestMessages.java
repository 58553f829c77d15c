/*
 * Static helpers shared by the service tests. message builds a type 1001 xml string with fixed
 * header and content values, and tests match on those values: "1001", "000101", the birth date and
 * the test flag. zip writes entries from name/content pairs. repository copies the project's
 * "home" directory into the given temporary path, so tests can write there freely.
 */
package ch.admin.smclient.service;

import ch.admin.smclient.service.repository.FileRepository;
import ch.admin.smclient.util.ZipTool;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.FileUtils;

/**
 * Builds sample 1001 messages, zips and a repository on a copy of the sample home for the service
 * tests.
 */
final class TestMessages {

    /**
     * Only static helpers, so no instances.
     */
    private TestMessages() {
    }

    /**
     * A message valid against sample-1001.xsd.
     */
    static String message(String messageId, String senderId, String... recipientIds) {
        // The sender comes first, then one recipientId per argument in order; with no recipient
        // ids the header has none.
        return "<message xmlns='http://www.example.org/xmlns/sample-1001/1'><header>"
                + "<senderId>" + senderId + "</senderId>"
                + Arrays.stream(recipientIds).map(r -> "<recipientId>" + r + "</recipientId>").collect(Collectors.joining())
                + "<messageId>" + messageId + "</messageId><messageType>1001</messageType>"
                + "<subMessageType>000101</subMessageType><subject>Persons</subject>"
                + "<messageDate>2025-01-01T08:00:00</messageDate><action>1</action>"
                + "<testDeliveryFlag>true</testDeliveryFlag></header>"
                + "<content><person><name>Anna</name><birthDate>1980-04-12</birthDate></person></content></message>";
    }

    /**
     * A zip of the given entry names and contents, in pairs.
     */
    static File zip(File file, String... namesAndContents) throws IOException {
        try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(file)) {
            // Arguments are read in pairs, the name at i and the content at i + 1. An odd count
            // fails on the last name with an index out of bounds.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                // Each content is encoded as UTF-8 before it is copied into an entry of that name.
                ZipTool.copyZipEntry(new ByteArrayInputStream(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8)), out,
                        namesAndContents[i]);
            }
        }
        return file;
    }

    static FileRepository repository(Path tmp) throws Exception {
        File home = tmp.resolve("home").toFile();
        // The copy is relative to the working directory, so the tests need to run from the project
        // root where "home" lives.
        FileUtils.copyDirectory(new File("home"), home);
        return new FileRepository(home);
    }
}
