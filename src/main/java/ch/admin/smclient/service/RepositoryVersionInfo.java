package ch.admin.smclient.service;

import org.springframework.stereotype.Component;

@Component
public class RepositoryVersionInfo {
    public String getVersionName(String sedexId) { throw new UnsupportedOperationException("TODO"); }
}
