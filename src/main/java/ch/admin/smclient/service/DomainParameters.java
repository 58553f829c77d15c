package ch.admin.smclient.service;

import java.util.Arrays;

/**
 * The domains of messages the client exchanges, with the names of their processes.
 */
public enum DomainParameters {
    ECH0058V4("ech0058v4", true, true),
    ELM("elm", true, false),
    MONITORING("monitoring", true, true);

    private final String name;
    private final boolean envelope;
    private final boolean receipt;

    DomainParameters(String name, boolean envelope, boolean receipt) {
        this.name = name;
        this.envelope = envelope;
        this.receipt = receipt;
    }

    /**
     * The domain whose send or receive process has this name; an unknown name throws
     * IllegalArgumentException.
     */
    public static DomainParameters valueOfProcessName(String processName) {
        return Arrays.stream(values())
                .filter(d -> d.getSendProcessName().equals(processName) || d.getReceiveProcessName().equals(processName))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No domain for process " + processName));
    }

    public String getName() {
        return name;
    }

    public String getSendProcessName() {
        return name + "-send";
    }

    public String getReceiveProcessName() {
        return name + "-receive";
    }

    public boolean hasEnvelope() {
        return envelope;
    }

    public boolean hasReceipt() {
        return receipt;
    }
}
