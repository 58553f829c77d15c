/*
 * Pairs a StatusCode with a list of error texts. The private constructor leaves creation to the
 * factories, and noError always returns the same shared instance.
 */
package ch.admin.smclient.service;

import java.util.Collections;
import java.util.List;

/**
 * Result of a validation: a status code and the errors found. The result without error is one
 * shared instance.
 */
public final class ValidationResult {

    /**
     * Shared by every caller of noError; its list is the immutable empty list.
     */
    private static final ValidationResult NO_ERROR = new ValidationResult(StatusCode.NO_ERROR, Collections.emptyList());

    private final StatusCode statusCode;
    private final List<String> errors;

    private ValidationResult(StatusCode statusCode, List<String> errors) {
        this.statusCode = statusCode;
        this.errors = errors;
    }

    public static ValidationResult noError() {
        return NO_ERROR;
    }

    public static ValidationResult error(StatusCode statusCode) {
        return error(statusCode, Collections.emptyList());
    }

    public static ValidationResult error(StatusCode statusCode, List<String> errors) {
        // The list is kept as passed in, without a copy.
        return new ValidationResult(statusCode, errors);
    }

    public StatusCode getStatusCode() {
        return statusCode;
    }

    public List<String> getErrors() {
        return errors;
    }

    public boolean isError() {
        // Only the status code decides, so error(StatusCode.NO_ERROR) gives a result that is not
        // an error even when errors are listed.
        return statusCode != StatusCode.NO_ERROR;
    }
}
