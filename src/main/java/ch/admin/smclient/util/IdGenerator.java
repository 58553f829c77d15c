package ch.admin.smclient.util;

public final class IdGenerator {
    public static String generateId() { throw new UnsupportedOperationException("TODO"); }
}
