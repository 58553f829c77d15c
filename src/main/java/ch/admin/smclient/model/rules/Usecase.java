package ch.admin.smclient.model.rules;

/**
 * The use cases a triage rule applies to.
 */
public enum Usecase {
    RECEIVED, FAILED
}
