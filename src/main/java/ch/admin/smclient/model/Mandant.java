package ch.admin.smclient.model;

import java.io.Serializable;

import lombok.Value;

/**
 * A participant of this client, identified by its sedex id.
 */
@Value
public class Mandant implements Serializable {
    private static final long serialVersionUID = 1L;

    String sedexId;
}
