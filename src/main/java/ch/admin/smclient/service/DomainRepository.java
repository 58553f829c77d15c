package ch.admin.smclient.service;

import ch.admin.smclient.model.Domain;

import org.springframework.stereotype.Repository;

@Repository
public class DomainRepository {
    public Domain findByName(String name) { throw new UnsupportedOperationException("TODO"); }
}
