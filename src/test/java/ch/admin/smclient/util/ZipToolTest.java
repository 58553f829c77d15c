/*
 * Exercises ZipTool's archive helpers on small zips built in a temporary directory. Those helpers
 * tell grouped from single messages, build entry and file names, select attachments, merge files
 * into an archive and recognise zip files. Two private helpers support the tests: zip writes a map
 * of entry names to text as an archive, and read turns an archive back into such a map so the
 * whole content can be compared at once.
 */
package ch.admin.smclient.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipToolTest {

    @TempDir
    private Path dir;

    @Test
    void groupedMessageSuffixesAndAttachmentReferences() throws IOException {
        // Only message_1.xml refers to an attachment (a.pdf), so the archive holds one referenced
        // attachment and one unreferenced one.
        File grouped = zip("grouped.zip", Map.of(
                "message_1.xml", message("a.pdf"),
                "message_2.xml", message(null),
                "attachments/a.pdf", "pdf a",
                "attachments/b.pdf", "pdf b"));
        File single = zip("single.zip", Map.of("message.xml", message(null)));

        assertTrue(ZipTool.isGroupedMessage(grouped));
        assertFalse(ZipTool.isGroupedMessage(single));
        // The suffix is the part of the name between "message" and ".xml", so a plain message.xml
        // yields the empty string.
        assertEquals("_3", ZipTool.getMessageSuffix("message_3.xml"));
        assertEquals("", ZipTool.getMessageSuffix("message.xml"));
        assertTrue(ZipTool.getMessageNamePrefix("message.zip").matches("data_.+_message\\.zip"));
        // Two calls with the same name must give different prefixes, so each call adds something
        // that varies per call.
        assertNotEquals(ZipTool.getMessageNamePrefix("message.zip"), ZipTool.getMessageNamePrefix("message.zip"));

        // Without a message name, both attachments count, whether or not any message refers to
        // them.
        assertEquals(2, ZipTool.getAttachmentEntries(grouped).size());
        List<ZipArchiveEntry> referenced = ZipTool.getAttachmentEntries(grouped, "message_1.xml");
        assertEquals(List.of("attachments/a.pdf"), referenced.stream().map(ZipArchiveEntry::getName).toList());
        assertTrue(ZipTool.getAttachmentEntries(grouped, "message_2.xml").isEmpty());
        // The grouped archive has four entries, so the check is strictly greater-than: 3 is true,
        // 4 is false.
        assertTrue(ZipTool.hasMoreFileThan(3, grouped));
        assertFalse(ZipTool.hasMoreFileThan(4, grouped));
    }

    @Test
    void addFilesToZipReplacesSameNamedEntries() throws IOException {
        File zip = zip("data.zip", Map.of("message.xml", "old", "attachments/a.pdf", "pdf"));
        File replacement = Files.writeString(dir.resolve("message.xml"), "new").toFile();
        File error = Files.writeString(dir.resolve("error.xml"), "error").toFile();

        // With the flag set, the existing message.xml is overwritten ("old" becomes "new").
        // error.xml is added, the attachment is kept, and the same File comes back.
        assertEquals(zip, ZipTool.addFilesToZip(zip, true, new File[] {replacement, error}));
        assertEquals(Map.of("message.xml", "new", "attachments/a.pdf", "pdf", "error.xml", "error"), read(zip));

        // A zero-byte file is accepted as an empty archive and ends up holding only the added
        // entry.
        File empty = Files.createFile(dir.resolve("empty.zip")).toFile();
        ZipTool.addFilesToZip(empty, new File[] {error});
        assertEquals(Map.of("error.xml", "error"), read(empty));
    }

    @Test
    void isZipFileChecksTheSignatureAndNeverThrows() throws IOException {
        assertTrue(ZipTool.isZipFile(zip("a.zip", Map.of("message.xml", "x"))));
        assertFalse(ZipTool.isZipFile(Files.writeString(dir.resolve("a.xml"), "<a/>").toFile()));
        // A nonexistent file yields false rather than an exception.
        assertFalse(ZipTool.isZipFile(new File(dir.toFile(), "missing.zip")));
    }

    private static String message(String attachment) {
        return "<message xmlns='http://www.example.org/xmlns/sample-1001/1'><header><senderId>s</senderId>"
                + (attachment == null ? "" : "<attachment>" + attachment + "</attachment>") + "</header><content/></message>";
    }

    /**
     * The TreeMap fixes the entry order, because Map.of gives no defined iteration order.
     */
    private File zip(String name, Map<String, String> entries) throws IOException {
        File zip = dir.resolve(name).toFile();
        try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(zip)) {
            for (Map.Entry<String, String> entry : new TreeMap<>(entries).entrySet()) {
                out.putArchiveEntry(new ZipArchiveEntry(entry.getKey()));
                out.write(entry.getValue().getBytes(StandardCharsets.UTF_8));
                out.closeArchiveEntry();
            }
        }
        return zip;
    }

    /**
     * Results go into a sorted map keyed by entry name, so equality with an expected Map.of
     * ignores entry order.
     */
    private static Map<String, String> read(File zip) throws IOException {
        Map<String, String> content = new TreeMap<>();
        try (ZipFile zipFile = ZipFile.builder().setFile(zip).get()) {
            for (ZipArchiveEntry entry : Collections.list(zipFile.getEntries())) {
                content.put(entry.getName(), new String(zipFile.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return content;
    }
}
