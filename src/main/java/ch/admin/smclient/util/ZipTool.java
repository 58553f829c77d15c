package ch.admin.smclient.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

public final class ZipTool {
    public static File addFilesToZip(File zip, File[] files) throws IOException { throw new UnsupportedOperationException("TODO"); }
    public static File addFilesToZip(File zip, boolean replace, File[] files) throws IOException { throw new UnsupportedOperationException("TODO"); }
    public static String changeExtension(String fileName, String extension) { throw new UnsupportedOperationException("TODO"); }
    public static void copyZipEntry(InputStream in, ZipArchiveOutputStream out, String entryName) throws IOException { throw new UnsupportedOperationException("TODO"); }
    public static File createTempDir(String prefix) throws IOException { throw new UnsupportedOperationException("TODO"); }
    public static List<ZipArchiveEntry> getAttachmentEntries(File zip) throws IOException { throw new UnsupportedOperationException("TODO"); }
    public static List<ZipArchiveEntry> getAttachmentEntries(File zip, String entryName) throws IOException { throw new UnsupportedOperationException("TODO"); }
    public static String getMessageNamePrefix(String name) { throw new UnsupportedOperationException("TODO"); }
    public static String getMessageSuffix(String entryName) { throw new UnsupportedOperationException("TODO"); }
    public static boolean hasMoreFileThan(int max, File zip) throws IOException { throw new UnsupportedOperationException("TODO"); }
    public static boolean isGroupedMessage(File zip) throws IOException { throw new UnsupportedOperationException("TODO"); }
    public static boolean isXMLMessageSizeBiggerThan(int max, File zip) throws IOException { throw new UnsupportedOperationException("TODO"); }
    public static boolean isZipFile(File file) { throw new UnsupportedOperationException("TODO"); }
}
