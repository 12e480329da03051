package com.tibco.bx.debug.api;

import com.tibco.bx.debug.model.common.ProcessTemplate;
import com.tibco.bx.debug.model.common.ProcessVariable;
import com.tibco.bx.debug.model.common.ProcessVisibleNode;
import com.tibco.bx.debug.model.definition.NodeDefinition;
import com.tibco.bx.debug.model.instance.Variable;

import java.util.List;
import java.util.Map;

/**
 * The debugging operations of the process debugger.
 */
public interface IDebugger {

	String initialize(String modelType);

	void close();

	void setClientReady(boolean isReady);

	List<ProcessTemplate> getProcessTemplates();

	void setNodeDefinitions(String processId, Map<String, NodeDefinition> nodeMap)
			throws MismatchedModelException;

	void uploadNodeDefinitions(String processName, String appName, String appVersion,
			String moduleName, String moduleVersion, Map<String, NodeDefinition> nodeMap)
			throws MismatchedModelException;

	boolean addBreakpoint(String processId, String location, BreakWhen when,
			String condExpression, ConditionLanguage language);

	boolean removeBreakpoint(String processId, String location, BreakWhen when);

	boolean removeAllBreakpoints();

	void setBreakpointEnable(String processId, String location, BreakWhen when, boolean isEnabled);

	void uploadBreakpoints(List breakpointInfoList);

	void addBreakpoint(ProcessTemplate template, NodeDefinition nodeDefinition, BreakWhen when,
			String expression, ConditionLanguage language);

	void removeBreakpoint(ProcessTemplate template, NodeDefinition oldNode, BreakWhen when);

	void setBreakpointEnabled(ProcessTemplate template, NodeDefinition nodeDefinition,
			BreakWhen when, boolean isEnabled);

	boolean canStepInto(String instanceId);

	boolean canStepOut(String instanceId);

	boolean stepInto(String instanceId);

	void stepOut(String instanceId);

	void stepOver(String instanceId);

	void resume(String instanceId);

	void resumeAll();

	void suspend(String instanceId);

	void suspendAll();

	void terminate(String instanceId);

	void terminateAll();

	void runToActivity(String instanceId, String index, BreakWhen when);

	List<ProcessVariable> getVariables(String instanceId);

	boolean setVariable(String instanceId, String variableName, String variableValue);

	List<ProcessVisibleNode> getProcessNodes(String instanceId);

	String createProcessInstance(String processId, String serviceName, String operationName,
			String[] message);

	String createDirectSubprocess(String processId, String input);

	List<Variable> getProcessInstanceData(String actvityId);

	boolean isExternalReference(String activityInstanceId);
}
