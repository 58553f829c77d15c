/*
 * Checks that a file move made inside TransactionalFileResource.executeInTransaction leaves no
 * trace when the operation fails afterwards.
 */
package ch.admin.smclient.util.file;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.admin.smclient.SmClientTestBase;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;

class TransactionalFileResourceTest extends SmClientTestBase {

    @Autowired
    private TransactionalFileResource resource;

    @TempDir
    private Path dir;

    @Test
    void failingOperationLeavesTheFileInPlace() throws IOException {
        File file = Files.writeString(dir.resolve("c.txt"), "c").toFile();
        File target = Files.createDirectory(dir.resolve("target")).toFile();

        // The IOException is thrown after the move has run, and the caller sees it as a
        // RuntimeException.
        assertThrows(RuntimeException.class, () -> resource.executeInTransaction(session -> {
            new MoveToDirectory(file, target).execute(session);
            throw new IOException("fails after the move");
        }));

        // The file is still at its source and absent from the target, so the failed transaction
        // undid the move or never applied it.
        assertTrue(file.isFile());
        assertFalse(new File(target, "c.txt").exists());
    }
}
