package ch.admin.smclient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Base of the Spring tests: one context for all of them (Spring caches it), on a copy of the sample
 * home made once per JVM and an in-memory database; with helpers that act as mandant and adapter.
 */
@SpringBootTest
public abstract class SmClientTestBase {

    protected static final String A = "T1-000001-1";
    protected static final String B = "T1-000002-1";
    protected static final String ECH = "ech0058v4";
    protected static final File HOME = copyHome();

    private static Process adapter;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        registry.add("smclient.home", HOME::getAbsolutePath);
        registry.add("smclient.poll-interval", () -> "300");
        registry.add("spring.datasource.url", () -> "jdbc:h2:mem:smclient;DB_CLOSE_DELAY=-1");
        registry.add("operaton.bpm.job-execution.wait-time-in-millis", () -> "500");
        registry.add("operaton.bpm.job-execution.max-wait", () -> "1000");
    }

    private static File copyHome() {
        try {
            File home = Files.createTempDirectory("smclient-home").toFile();
            // leaves out the database and XADisk folders of a run in the project's home
            FileUtils.copyDirectory(new File("home"), home,
                    file -> !(file.getName().equals("db") || file.getName().equals("xadisk")));
            FileUtils.forceDeleteOnExit(home);
            return home;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Runs the sedex adapter stand-in on the home's adapter folders until stopAdapter.
     */
    protected static void startAdapter() throws IOException {
        String java = ProcessHandle.current().info().command().orElse("java");
        adapter = new ProcessBuilder(java, "stubs/SedexAdapter.java", new File(HOME, "adapter").getPath(), "200")
                .inheritIO().start();
    }

    protected static void stopAdapter() {
        adapter.destroy();
    }

    protected static File folder(String sedexId, String domain, String key) {
        return new File(HOME, sedexId + "/" + domain + "/" + key);
    }

    protected static File adapter(String sedexId, String folder) {
        return new File(HOME, "adapter/" + sedexId + "/" + folder);
    }

    /**
     * The sample message of type 1001 with this id, from the sender to the recipients.
     */
    protected static String sample(String messageId, String sender, String... recipients) throws IOException {
        String recipientIds = Arrays.stream(recipients).map(r -> "<recipientId>" + r + "</recipientId>").collect(Collectors.joining());
        return Files.readString(new File("home/samples/message-1001.xml").toPath())
                .replace("<senderId>T1-000001-1</senderId>", "<senderId>" + sender + "</senderId>")
                .replace("<recipientId>T1-000002-1</recipientId>", recipientIds)
                .replace("sample-1001-1", messageId);
    }

    /**
     * Writes a zip of the entries (name, content, name, content, ...), complete before it shows.
     */
    protected static File zip(File target, String... entries) throws IOException {
        File part = new File(target.getParentFile(), target.getName() + ".part");
        target.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(part))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        Files.move(part.toPath(), target.toPath());
        return target;
    }

    /**
     * Delivers a message into the mandant's adapter inbox as the adapter does: data file, then
     * its eCH-0090 envelope.
     */
    protected static void deliver(String recipientId, String id, String senderId, String type, String... entries) throws IOException {
        zip(new File(adapter(recipientId, "inbox"), "data_" + id + ".zip"), entries);
        write(new File(adapter(recipientId, "inbox"), "envl_" + id + ".xml"), "envelope", "<messageId>" + id
                + "</messageId><messageType>" + type + "</messageType><messageClass>0</messageClass><senderId>" + senderId
                + "</senderId><recipientId>" + recipientId + "</recipientId><eventDate>2026-01-01T08:00:00</eventDate>"
                + "<messageDate>2026-01-01T08:00:00</messageDate>");
    }

    /**
     * Writes an eCH-0090 file (envelope or receipt) with these elements, complete before it shows.
     */
    protected static void write(File target, String root, String elements) throws IOException {
        File part = new File(target.getParentFile(), "." + target.getName());
        Files.writeString(part.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root
                + " xmlns=\"http://www.ech.ch/xmlns/eCH-0090/1\" version=\"1.0\">" + elements + "</" + root + ">");
        Files.move(part.toPath(), target.toPath());
    }

    protected static List<String> entries(File zip) throws IOException {
        try (ZipFile file = new ZipFile(zip)) {
            return file.stream().map(ZipEntry::getName).collect(Collectors.toList());
        }
    }

    protected static String entryText(File zip, String entry) throws IOException {
        try (ZipFile file = new ZipFile(zip)) {
            return new String(file.getInputStream(file.getEntry(entry)).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Waits for a file in the folder whose name contains the text, and returns it.
     */
    protected static File awaitFile(File folder, String namePart) {
        File[] found = new File[1];
        await(namePart + " in " + folder, () -> {
            File[] files = folder.listFiles((dir, name) -> name.contains(namePart) && name.endsWith(".zip"));
            found[0] = files == null || files.length == 0 ? null : files[0];
            return found[0] != null;
        });
        return found[0];
    }

    protected static void await(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + Duration.ofSeconds(90).toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
