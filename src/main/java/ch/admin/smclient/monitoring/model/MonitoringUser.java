package ch.admin.smclient.monitoring.model;

import lombok.Value;

/**
 * A user whose client the monitoring mandant watches, with its organisation.
 */
@Value
public class MonitoringUser {

    /**
     * The organisation a monitoring user belongs to.
     */
    @Value
    public static class Organization {
        Long id;
        String name;
        String email;
    }

    String logicSedexId;
    String lastname;
    String email;
    Organization organization;

    public boolean isBSV() {
        return "BSV".equals(organization.getName());
    }

    public boolean isSSK() {
        return "SSK".equals(organization.getName());
    }

    public boolean isHasOwnEmail() {
        return email != null && !email.isBlank();
    }
}
