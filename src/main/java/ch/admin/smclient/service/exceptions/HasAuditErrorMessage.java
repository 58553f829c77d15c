package ch.admin.smclient.service.exceptions;

/**
 * An exception with a short text for the audit trail.
 */
public interface HasAuditErrorMessage {
    String getShortMessage();
}
