/*
 * Builds the product text "smclient" followed by a space and the value of the property
 * smclient.product-version, which is injected once at construction.
 */
package ch.admin.smclient.service;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Name and version of this program, handed to templates.
 */
@Component
public class ProductVersion {

    private final String name = "smclient";
    private final String version;

    public ProductVersion(@Value("${smclient.product-version}") String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return name + " " + version;
    }
}
