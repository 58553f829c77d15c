/*
 * Each id is a random version-4 UUID string of 36 characters.
 */
package ch.admin.smclient.util;

import java.util.UUID;

/**
 * Generates unique message ids.
 */
public final class IdGenerator {

    private IdGenerator() {
    }

    public static String generateId() {
        return UUID.randomUUID().toString();
    }
}
