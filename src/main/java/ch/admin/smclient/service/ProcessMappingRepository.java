package ch.admin.smclient.service;

import ch.admin.smclient.model.ProcessMapping;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class ProcessMappingRepository {
    public void save(ProcessMapping mapping) { throw new UnsupportedOperationException("TODO"); }
    public List<ProcessMapping> findAll() { throw new UnsupportedOperationException("TODO"); }
    public List<ProcessMapping> findByMessageIds(List<String> messageIds) { throw new UnsupportedOperationException("TODO"); }
    public List<ProcessMapping> findByMessageUntilDate(Date date, String sedexId) { throw new UnsupportedOperationException("TODO"); }
    public void remove(ProcessMapping mapping) { throw new UnsupportedOperationException("TODO"); }
    public void removeProcess(String bpmnProcessId) { throw new UnsupportedOperationException("TODO"); }
}
