package ch.admin.smclient.service.postfach;

/**
 * The folders of a mandant's domain, named by the keys of the configuration.
 */
public enum MailboxFolder {
    OUTBOX("outbox"),
    INBOX("inbox"),
    SENT("sent"),
    FAILED("failed"),
    ADAPTER_OUTBOX("adapterOutbox"),
    ADAPTER_INBOX("adapterInbox"),
    ADAPTER_RECEIPTS("adapterReceipts"),
    ADAPTER_SENT("adapterSent"),
    ADAPTER_FAILED_TO_TRANSMIT("adapterFailedToTransmit");

    private final String locationKey;

    MailboxFolder(String locationKey) {
        this.locationKey = locationKey;
    }

    public String getLocationKey() {
        return locationKey;
    }

    /**
     * True for the folder of messages that could not be sent or received.
     */
    public boolean failedDuringSend() {
        return this == FAILED;
    }
}
