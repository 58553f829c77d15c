package ch.admin.smclient.service.monitoring;

import ch.admin.smclient.model.Message;

import org.springframework.stereotype.Service;

@Service
public class MonitoringService {
    public void persistHistory(String errorText, Message message, boolean sedexStatus, boolean smcStatus, String userInfo) { throw new UnsupportedOperationException("TODO"); }
}
