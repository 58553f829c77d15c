package ch.admin.smclient.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.XPath;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Static XML helpers: parses files and zip entries with dom4j and finds nodes by XPath, with the
 * prefix "ns" bound to the namespace of the document's root element.
 */
public final class MessageParser {

    private MessageParser() {
    }

    public static Document parseMessage(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return parse(in);
        }
    }

    public static Node findNode(Document document, String xpath) {
        XPath path = document.createXPath(xpath);
        path.setNamespaceURIs(Map.of("ns", document.getRootElement().getNamespaceURI()));
        return path.selectSingleNode(document);
    }

    /**
     * Parses the entry named by the type; with first, the first entry whose name starts with the
     * type's name without suffix (e.g. message_1.xml of a grouped zip).
     */
    public static Document parseMessageFromZipFile(File zip, StatusCode.MessageType type, boolean first) throws IOException {
        try (ZipFile zipFile = ZipFile.builder().setFile(zip).get()) {
            ZipArchiveEntry entry = first
                    ? Collections.list(zipFile.getEntries()).stream()
                            .filter(e -> e.getName().startsWith(type.getFileNameNoSuffix())).findFirst().orElse(null)
                    : zipFile.getEntry(type.getFileName());
            if (entry == null) {
                throw new IOException("no " + type.getFileName() + " in " + zip);
            }
            try (InputStream in = zipFile.getInputStream(entry)) {
                return parse(in);
            }
        }
    }

    /**
     * Parses a stream; a SAX error becomes an IOException with the SAXException as its cause.
     */
    static Document parse(InputStream in) throws IOException {
        try {
            return SAXReader.createDefault().read(in);
        } catch (DocumentException e) {
            throw new IOException(e.getMessage(), e.getCause() instanceof SAXException ? e.getCause() : e);
        }
    }
}
