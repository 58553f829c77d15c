package ch.admin.smclient.util;

import org.slf4j.Logger;

public final class DebugUtils {
    public static void printTrxStatus(Logger log, String label) { throw new UnsupportedOperationException("TODO"); }
}
