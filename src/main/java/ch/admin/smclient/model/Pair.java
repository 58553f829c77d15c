package ch.admin.smclient.model;

import java.io.Serializable;

import lombok.Value;

/**
 * Two values kept together, e.g. a protocol receipt and a sedex receipt.
 */
@Value
public class Pair<A, B> implements Serializable {
    private static final long serialVersionUID = 1L;

    A first;
    B second;
}
