package ch.admin.smclient.util.file;

import java.io.File;
import java.nio.file.Files;

/**
 * File checks for the folder handling.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Whether the file exists as a regular file that this process may write (and so move).
     */
    public static boolean isFileWritable(File file) {
        return file.isFile() && Files.isWritable(file.toPath());
    }
}
