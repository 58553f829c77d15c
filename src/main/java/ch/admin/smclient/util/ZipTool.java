package ch.admin.smclient.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * Helpers for the data zip of a sedex message: its message xmls ({@code message.xml}, or
 * {@code message_<n>.xml} in a grouped message), attachments under {@code attachments/} and the
 * error xmls that the client adds.
 */
public final class ZipTool {

    public static final String DATA_FILE_PREFIX = "data_";
    private static final String ATTACHMENTS_FOLDER = "attachments/";
    private static final Pattern GROUPED_ENTRY = Pattern.compile("message_\\d+\\.xml");
    private static final byte[][] ZIP_MAGIC = {{'P', 'K', 3, 4}, {'P', 'K', 5, 6}};

    private ZipTool() {
    }

    public static File addFilesToZip(File zip, File[] files) throws IOException {
        return addFilesToZip(zip, false, files);
    }

    /**
     * Rewrites the zip with the files added as top-level entries. A same-named entry is replaced
     * when {@code replace} is set, otherwise it is kept and the file is not added. An empty file
     * counts as an empty zip.
     *
     * @return the zip
     */
    public static File addFilesToZip(File zip, boolean replace, File[] files) throws IOException {
        Set<String> names = new HashSet<>();
        Arrays.stream(files).forEach(file -> names.add(file.getName()));
        File tmp = File.createTempFile("zip", ".tmp", zip.getAbsoluteFile().getParentFile());
        try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(tmp)) {
            if (zip.length() > 0) {
                try (ZipFile zipFile = open(zip)) {
                    if (!replace) {
                        Collections.list(zipFile.getEntries()).forEach(entry -> names.remove(entry.getName()));
                    }
                    zipFile.copyRawEntries(out, entry -> !(replace && names.contains(entry.getName())));
                }
            }
            for (File file : files) {
                if (names.contains(file.getName())) {
                    copyZipEntry(Files.newInputStream(file.toPath()), out, file.getName());
                }
            }
        } catch (IOException | RuntimeException e) {
            Files.deleteIfExists(tmp.toPath());
            throw e;
        }
        Files.move(tmp.toPath(), zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return zip;
    }

    /**
     * Replaces the last extension, e.g. ("a.smc", ".zip") gives "a.zip".
     */
    public static String changeExtension(String fileName, String extension) {
        return FilenameUtils.removeExtension(fileName) + extension;
    }

    /**
     * Writes the stream as a new entry of that name and closes the stream.
     */
    public static void copyZipEntry(InputStream in, ZipArchiveOutputStream out, String entryName) throws IOException {
        try (in) {
            out.putArchiveEntry(new ZipArchiveEntry(entryName));
            IOUtils.copy(in, out);
            out.closeArchiveEntry();
        }
    }

    /**
     * A new directory in the JVM's temp directory.
     */
    public static File createTempDir(String prefix) throws IOException {
        return Files.createTempDirectory(prefix).toFile();
    }

    /**
     * All entries under {@code attachments/}.
     */
    public static List<ZipArchiveEntry> getAttachmentEntries(File zip) throws IOException {
        return entries(zip, entry -> entry.getName().startsWith(ATTACHMENTS_FOLDER));
    }

    /**
     * The attachment entries that the header of the named message xml references with its
     * {@code attachment} elements (a path inside the zip, with or without the leading
     * {@code attachments/}). An entry that is no readable xml references none.
     */
    public static List<ZipArchiveEntry> getAttachmentEntries(File zip, String entryName) throws IOException {
        Set<String> references = new HashSet<>();
        try (ZipFile zipFile = open(zip); InputStream in = zipFile.getInputStream(zipFile.getEntry(entryName))) {
            Document document = SAXReader.createDefault().read(in);
            for (Node node : document.selectNodes("/*/*[local-name()='header']/*[local-name()='attachment']")) {
                String reference = node.getText().trim();
                references.add(reference);
                references.add(ATTACHMENTS_FOLDER + reference);
            }
        } catch (DocumentException e) {
            return new ArrayList<>();
        }
        return entries(zip, entry -> entry.getName().startsWith(ATTACHMENTS_FOLDER) && references.contains(entry.getName()));
    }

    /**
     * A data file name of its own for a message, e.g. "message.zip" gives "data_<new id>_message.zip",
     * so that messages of the same name do not meet in an adapter folder.
     */
    public static String getMessageNamePrefix(String name) {
        return DATA_FILE_PREFIX + IdGenerator.generateId() + "_" + name;
    }

    /**
     * The part of the entry's base name from its first underscore on: "message_3.xml" gives "_3",
     * "message.xml" gives "".
     */
    public static String getMessageSuffix(String entryName) {
        String baseName = FilenameUtils.getBaseName(entryName);
        int underscore = baseName.indexOf('_');
        return underscore < 0 ? "" : baseName.substring(underscore);
    }

    /**
     * Whether the zip holds more than {@code max} files.
     */
    public static boolean hasMoreFileThan(int max, File zip) throws IOException {
        return entries(zip, entry -> true).size() > max;
    }

    /**
     * Whether the zip holds {@code message_<n>.xml} entries.
     */
    public static boolean isGroupedMessage(File zip) throws IOException {
        return !entries(zip, entry -> GROUPED_ENTRY.matcher(entry.getName()).matches()).isEmpty();
    }

    /**
     * Whether the xml files outside {@code attachments/} together are bigger than {@code max}
     * bytes (uncompressed).
     */
    public static boolean isXMLMessageSizeBiggerThan(int max, File zip) throws IOException {
        return entries(zip, entry -> entry.getName().endsWith(".xml") && !entry.getName().startsWith(ATTACHMENTS_FOLDER))
                .stream().mapToLong(ZipArchiveEntry::getSize).sum() > max;
    }

    /**
     * Whether the file starts with a zip signature; false for anything unreadable.
     */
    public static boolean isZipFile(File file) {
        byte[] header = new byte[4];
        try (InputStream in = Files.newInputStream(file.toPath())) {
            if (in.readNBytes(header, 0, 4) < 4) {
                return false;
            }
        } catch (IOException | RuntimeException e) {
            return false;
        }
        return Arrays.equals(header, ZIP_MAGIC[0]) || Arrays.equals(header, ZIP_MAGIC[1]);
    }

    private static List<ZipArchiveEntry> entries(File zip, Predicate<ZipArchiveEntry> filter) throws IOException {
        try (ZipFile zipFile = open(zip)) {
            List<ZipArchiveEntry> result = new ArrayList<>();
            for (ZipArchiveEntry entry : Collections.list(zipFile.getEntries())) {
                if (!entry.isDirectory() && filter.test(entry)) {
                    result.add(entry);
                }
            }
            return result;
        }
    }

    private static ZipFile open(File zip) throws IOException {
        return ZipFile.builder().setFile(zip).get();
    }
}
