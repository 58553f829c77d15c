package ch.admin.smclient.service;

import java.io.File;
import java.io.IOException;

import org.dom4j.Document;
import org.dom4j.Node;

public final class MessageParser {
    public static Document parseMessage(File file) throws IOException { throw new UnsupportedOperationException("TODO"); }
    public static Node findNode(Document document, String xpath) { throw new UnsupportedOperationException("TODO"); }
    public static Document parseMessageFromZipFile(File zip, StatusCode.MessageType type, boolean first) throws IOException { throw new UnsupportedOperationException("TODO"); }
}
