package ch.admin.smclient.util;

import java.util.Map;

public final class TemplateMerger {
    public static String merge(Map<String, Object> context, String templatePath) { throw new UnsupportedOperationException("TODO"); }
}
