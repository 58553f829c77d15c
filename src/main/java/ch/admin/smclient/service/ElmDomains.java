package ch.admin.smclient.service;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/**
 * The ELM domains: the subtype the client gives their messages and the mark their file names carry.
 */
public enum ElmDomains {
    QST("qst", "QST");

    private final String smcSubtype;
    private final String fileNamingConvention;

    ElmDomains(String smcSubtype, String fileNamingConvention) {
        this.smcSubtype = smcSubtype;
        this.fileNamingConvention = fileNamingConvention;
    }

    public static ElmDomains fromSmcSubtype(String subtype) {
        return Arrays.stream(values()).filter(d -> d.smcSubtype.equalsIgnoreCase(subtype)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No ELM domain for subtype " + subtype));
    }

    /**
     * The domain whose mark stands in the file name, e.g. "data_1_QST_261.zip" gives QST.
     */
    public static ElmDomains fromFilename(String fileName) {
        return Arrays.stream(values()).filter(d -> StringUtils.contains(fileName, d.fileNamingConvention + "_")).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No ELM domain for file " + fileName));
    }

    public String getSmcSubtype() {
        return smcSubtype;
    }

    public String getFileNamingConvention() {
        return fileNamingConvention;
    }
}
