package ch.admin.smclient.util.file;

import java.io.File;

public final class FileUtils {
    public static boolean isFileWritable(File file) { throw new UnsupportedOperationException("TODO"); }
}
