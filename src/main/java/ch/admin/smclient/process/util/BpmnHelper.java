/*
 * Static helpers for Operaton BPMN delegate code. One reads the extension properties attached to
 * the current activity. The other looks up the display name of the running process definition
 * through the engine's repository service. The class holds no state and cannot be instantiated.
 */
package ch.admin.smclient.process.util;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.operaton.bpm.engine.delegate.DelegateExecution;
import org.operaton.bpm.model.bpmn.instance.ExtensionElements;
import org.operaton.bpm.model.bpmn.instance.operaton.OperatonProperties;
import org.operaton.bpm.model.bpmn.instance.operaton.OperatonProperty;

public class BpmnHelper {

    public static final String QUALIFIER_PRODUCED = "produced";
    public static final String PERSISTENCE_UNIT_NAME = "smclient";

    private BpmnHelper() {
        // NOP private constructor
    }

    /**
     * Get extension properties of current activity
     * @param execution bpmn execution
     * @return properties defined in extensions
     */
    public static Collection<OperatonProperty> getProperties(final DelegateExecution execution) {
        // Each of the three guards returns an empty immutable list, so callers can iterate the
        // result without null checks when the element, its extensions or a properties block is
        // missing.
        if (execution.getBpmnModelElementInstance() == null) {
            return Collections.emptyList();
        }
        final ExtensionElements extensionElements = execution.getBpmnModelElementInstance().getExtensionElements();
        if (extensionElements == null) {
            return Collections.emptyList();
        }
        final List<OperatonProperties> operatonProperties = extensionElements.getElementsQuery()
            .filterByType(OperatonProperties.class).list();
        if (operatonProperties.isEmpty()) {
            return Collections.emptyList();
        }
        // Only the first properties block is read; any further blocks on the same element are
        // ignored.
        return operatonProperties.get(0).getOperatonProperties();
    }

    public static String getProcessName(final DelegateExecution execution) {
        final var repositoryService = execution.getProcessEngineServices().getRepositoryService();

        // The definition id of the execution selects a single definition, whose name is returned.
        final var processDefinition = repositoryService.createProcessDefinitionQuery()
                .processDefinitionId(execution.getProcessDefinitionId())
                .singleResult();

        return processDefinition.getName();
    }
}
