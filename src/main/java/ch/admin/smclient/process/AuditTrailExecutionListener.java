/*
 * Spring event listener that runs the audit trail step at the end event of every BPMN element that
 * declares properties. Any failure is logged and rethrown wrapped in a RuntimeException, so it
 * reaches the code that published the event.
 */
package ch.admin.smclient.process;

import ch.admin.smclient.process.util.BpmnHelper;

import org.operaton.bpm.engine.delegate.DelegateExecution;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public class AuditTrailExecutionListener {

    private static final Logger log = LoggerFactory.getLogger(AuditTrailExecutionListener.class);

    @Autowired
    private AuditTrail auditTrail;

    @EventListener
    public void onExecutionEvent(DelegateExecution execution) {
        String eventName = execution.getEventName();
        // only the end event of elements with properties updates the audit trail
        if (!BpmnHelper.getProperties(execution).isEmpty() && "end".equals(eventName)) {
            try {
                auditTrail.execute(execution);
            } catch (Exception e) {
                log.error("Error during audit trail execution after task execution", e);
                // Wrapping keeps checked exceptions out of the listener signature while still
                // making the failure propagate.
                throw new RuntimeException(e);
            }
        }
    }
}
