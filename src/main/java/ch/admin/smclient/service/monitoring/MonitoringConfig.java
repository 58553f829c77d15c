package ch.admin.smclient.service.monitoring;

import org.springframework.stereotype.Component;

@Component
public class MonitoringConfig {
    public String getSedexTimeout(String sedexId) { throw new UnsupportedOperationException("TODO"); }
    public String getAnswerTimeout(String sedexId) { throw new UnsupportedOperationException("TODO"); }
}
