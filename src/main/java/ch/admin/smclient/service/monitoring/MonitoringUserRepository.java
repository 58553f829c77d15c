package ch.admin.smclient.service.monitoring;

import ch.admin.smclient.monitoring.model.MonitoringUser;

import org.springframework.stereotype.Repository;

@Repository
public class MonitoringUserRepository {
    public MonitoringUser findByLogicSedexId(String logicSedexId) { throw new UnsupportedOperationException("TODO"); }
}
