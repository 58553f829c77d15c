// Stand-in for the sedex adapter, a host program that cannot be had here. It moves messages
// between participant folders <root>/<sedexId>/{outbox,inbox,receipts,sent,failed} the way the
// adapter does: each data_<id>.zip + envl_<id>.xml (eCH-0090) in an outbox goes to the inbox of
// every recipient that has a folder under <root>; the sender gets an eCH-0090 receipt per recipient
// (100, or 203 for an unknown recipient). ELM messages (no message.xml in the zip) get no receipt:
// they are moved to the sender's sent folder (delivered) or failed folder (an unknown recipient).
// Files are written under a temporary name in the participant folder and then renamed.
// Run: java stubs/SedexAdapter.java <root> [pollMillis]
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.zip.ZipFile;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class SedexAdapter {

    private static final String NS = "http://www.ech.ch/xmlns/eCH-0090/1";

    public static void main(String[] args) throws Exception {
        Path root = Path.of(args[0]);
        long pollMillis = args.length > 1 ? Long.parseLong(args[1]) : 1000;
        Files.createDirectories(root);
        System.out.println("sedex adapter stand-in polling " + root.toAbsolutePath());
        while (true) {
            try (DirectoryStream<Path> participants = Files.newDirectoryStream(root)) {
                for (Path participant : participants) {
                    Path outbox = participant.resolve("outbox");
                    if (!Files.isDirectory(outbox)) {
                        continue;
                    }
                    try (DirectoryStream<Path> envelopes = Files.newDirectoryStream(outbox, "envl_*.xml")) {
                        for (Path envelope : envelopes) {
                            try {
                                transmit(root, participant, envelope);
                            } catch (Exception e) {
                                System.err.println("cannot transmit " + envelope + ": " + e);
                            }
                        }
                    }
                }
            }
            Thread.sleep(pollMillis);
        }
    }

    private static void transmit(Path root, Path sender, Path envelope) throws Exception {
        String fileName = envelope.getFileName().toString();
        String id = fileName.substring("envl_".length(), fileName.length() - ".xml".length());
        Path data = envelope.resolveSibling("data_" + id + ".zip");
        if (!Files.exists(data)) {
            return;
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document envl = factory.newDocumentBuilder().parse(envelope.toFile());
        boolean elm = isElm(data);
        boolean allDelivered = true;
        NodeList recipients = envl.getElementsByTagNameNS(NS, "recipientId");
        for (int i = 0; i < recipients.getLength(); i++) {
            String recipientId = recipients.item(i).getTextContent().trim();
            Path recipient = root.resolve(recipientId);
            boolean known = Files.isDirectory(recipient);
            if (known) {
                Path inbox = Files.createDirectories(recipient.resolve("inbox"));
                write(inbox.resolve(data.getFileName()), Files.readAllBytes(data));
                write(inbox.resolve(envelope.getFileName()), Files.readAllBytes(envelope));
            }
            allDelivered &= known;
            System.out.println(data + " -> " + recipientId + (known ? ": delivered" : ": unknown recipient"));
            if (!elm) {
                Path receipts = Files.createDirectories(sender.resolve("receipts"));
                Path receipt = receipts.resolve("receipt_" + id + ".xml");
                if (Files.exists(receipt)) {
                    // an earlier recipient's receipt has not been picked up yet
                    receipt = receipts.resolve("receipt_" + id + "_" + recipientId + ".xml");
                }
                write(receipt, receipt(envl, recipientId, known ? 100 : 203,
                        known ? "Message successfully transmitted" : "unknown recipient").getBytes(StandardCharsets.UTF_8));
            }
        }
        if (elm) {
            Path target = Files.createDirectories(sender.resolve(allDelivered ? "sent" : "failed"));
            Files.move(data, target.resolve(data.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            Files.move(envelope, target.resolve(envelope.getFileName()), StandardCopyOption.REPLACE_EXISTING);
        } else {
            Files.delete(envelope);
            Files.delete(data);
        }
    }

    /** An ELM data file carries no eCH-0058 message.xml (nor grouped message_<n>.xml). */
    private static boolean isElm(Path data) throws Exception {
        try (ZipFile zip = new ZipFile(data.toFile())) {
            return zip.stream().noneMatch(e -> e.getName().matches("message(_\\d+)?\\.xml"));
        }
    }

    /** Writes under a temporary name in the participant folder, then renames into place. */
    private static void write(Path target, byte[] content) throws Exception {
        Path tmp = target.getParent().resolveSibling(".tmp_" + target.getFileName());
        Files.write(tmp, content);
        Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    private static String receipt(Document envl, String recipientId, int statusCode, String statusInfo) {
        return """
                <?xml version="1.0" encoding="UTF-8"?>
                <receipt xmlns="%s" version="1.0">
                    <eventDate>%s</eventDate>
                    <statusCode>%d</statusCode>
                    <statusInfo>%s</statusInfo>
                    <messageId>%s</messageId>
                    <messageType>%s</messageType>
                    <messageClass>%s</messageClass>
                    <senderId>%s</senderId>
                    <recipientId>%s</recipientId>
                </receipt>
                """.formatted(NS, LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")),
                statusCode, statusInfo, text(envl, "messageId"), text(envl, "messageType"),
                text(envl, "messageClass"), text(envl, "senderId"), recipientId);
    }

    private static String text(Document envl, String name) {
        return envl.getElementsByTagNameNS(NS, name).item(0).getTextContent().trim();
    }
}
