/*
 * Registers a servlet-based Camunda process application and supplies an
 * AuditTrailExecutionListener as its execution listener, which the engine uses for execution
 * events in this application's processes.
 */
package ch.admin.smclient.process;

import org.camunda.bpm.application.PostDeploy;
import org.camunda.bpm.application.ProcessApplication;
import org.camunda.bpm.application.impl.ServletProcessApplication;
import org.camunda.bpm.engine.ProcessEngine;
import org.camunda.bpm.engine.delegate.ExecutionListener;

@ProcessApplication
public class CamundaBpmProcessApplication extends ServletProcessApplication {
	private static final String PROCESS_DEFINITION_KEY = "embedded-engine-without-spring";

	/**
	 * Camunda calls this once the application's deployment has finished.
	 */
	@PostDeploy
	public void onDeploymentFinished(ProcessEngine processEngine) {
	}

	/**
	 * Provides the execution listener that writes the audit trail.
	 */
	@Override
	public ExecutionListener getExecutionListener() {
		// Each call returns a new listener instance instead of a shared one.
		return new AuditTrailExecutionListener();
	}

}
