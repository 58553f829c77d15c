/*
 * Opens a template from disk or the classpath and evaluates it with one Velocity engine that is
 * initialised once when the class loads.
 */
package ch.admin.smclient.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Merges a Velocity template with a context. The template path names a file when one exists
 * there, otherwise a classpath resource (e.g. "/monitoring/error-notification-mail.xhtml"); UTF-8.
 */
public final class TemplateMerger {

    private static final VelocityEngine ENGINE = new VelocityEngine();

    static {
        ENGINE.init();
    }

    private TemplateMerger() {
    }

    public static String merge(Map<String, Object> context, String templatePath) {
        StringWriter writer = new StringWriter();
        try (Reader reader = new InputStreamReader(open(templatePath), StandardCharsets.UTF_8)) {
            // templatePath is passed as the log tag, so Velocity errors name the template they
            // came from.
            ENGINE.evaluate(new VelocityContext(context), writer, templatePath, reader);
        } catch (IOException e) {
            // Failures to open or read the template come out unchecked, including the
            // FileNotFoundException thrown by open.
            throw new UncheckedIOException(e);
        }
        return writer.toString();
    }

    private static InputStream open(String templatePath) throws IOException {
        File file = new File(templatePath);
        // A file wins over a classpath resource of the same path; a relative path resolves against
        // the working directory.
        if (file.isFile()) {
            return Files.newInputStream(file.toPath());
        }
        // A path without a leading slash resolves relative to this class's package.
        InputStream in = TemplateMerger.class.getResourceAsStream(templatePath);
        if (in == null) {
            throw new FileNotFoundException("Template not found: " + templatePath);
        }
        return in;
    }
}
