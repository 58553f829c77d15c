/*
 * Immutable event payload carrying one count value, fixed at construction.
 */
package ch.admin.smclient.process.event;

public class MessageCleanupEvent {

    private final int count;

    public MessageCleanupEvent(final int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
