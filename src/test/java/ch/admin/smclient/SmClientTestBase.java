package ch.admin.smclient;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * Base of the Spring tests: one context for all of them (Spring caches it), on a copy of the sample
 * home made once per JVM and an in-memory database.
 */
@SpringBootTest
public abstract class SmClientTestBase {

    protected static final File HOME = copyHome();

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        registry.add("smclient.home", HOME::getAbsolutePath);
        registry.add("spring.datasource.url", () -> "jdbc:h2:mem:smclient;DB_CLOSE_DELAY=-1");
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
}
