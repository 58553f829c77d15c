package ch.admin.smclient.model;

import java.io.Serializable;

import lombok.Value;

/**
 * A row of the domain table; its name is one of the DomainParameters names or "smclient".
 */
@Value
public class Domain implements Serializable {
    private static final long serialVersionUID = 1L;

    Long id;
    String name;
}
