/*
 * Immutable event describing one mail to send: a delay, a template path and a context map.
 * SendMailEventQueue collects these events when they are published.
 */
package ch.admin.smclient.process.event;

import java.util.Map;

public class SendMailEvent {

    private final long delay;
    private final String templatePath;
    private final Map<String, Object> context;

    public SendMailEvent(long delay, String templatePath, Map<String, Object> context) {
        this.delay = delay;
        this.templatePath = templatePath;
        // Only the map reference is stored, so later changes the caller makes to the map show
        // through getContext.
        this.context = context;
    }

    public long getDelay() {
        return delay;
    }

    public String getTemplatePath() {
        return templatePath;
    }

    public Map<String, Object> getContext() {
        return context;
    }
}
