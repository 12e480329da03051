/*
 * Declares the management interface a JMX client uses to drive debugging: setup, breakpoints,
 * stepping and run control, variables, test points and assertions, and job data. Debugger
 * implements it by converting these JDK-typed arguments and delegating to ProcessDebugger.
 */
package com.tibco.bx.debug;

import com.tibco.bx.debug.api.MismatchedModelException;

import java.util.List;
import java.util.Map;

import javax.management.openmbean.TabularData;

/**
 * The debugger's operations for a JMX client. Parameters are JDK types: a break-when or a language
 * goes as its constant name (ENTRY, RETURN, BOTH; JSCRIPT, XSLT10, XSLT20), lists come back as tables.
 */
public interface DebuggerMBean {

	String initialize(String modelType);

	void close();

	void setClientReady(boolean isReady);

	TabularData listProcessTemplates();

	void setNodeDefinitions(String processId, TabularData nodeDefinitions) throws MismatchedModelException;

	void uploadNodeDefinitions(String processName, String appName, String appVersion, String moduleName,
			String moduleVersion, TabularData nodeDefinitions) throws MismatchedModelException;

	/**
	 * when and language are constant names converted with valueOf. Any other string makes the call
	 * fail with IllegalArgumentException, and null is passed on as null.
	 */
	boolean addBreakpoint(String processId, String location, String when, String condExpression, String language);

	boolean removeBreakpoint(String processId, String location, String when);

	boolean removeAllBreakpoints();

	void setBreakpointEnable(String processId, String location, String when, boolean isEnabled);

	void uploadBreakpoints(List<Map<String, Object>> breakpointInfoList);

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

	void runToActivity(String instanceId, String location, String when);

	/**
	 * Returns the variables of a process instance as a table built by JmxDataClosure.
	 */
	TabularData listVariables(String instanceId);

	boolean setVariable(String instanceId, String variableName, String variableValue);

	TabularData listActivities(String instanceId);

	boolean addTestpoint(String processId, String location, String emulationExpression, String language);

	boolean removeTestpoint(String processId, String location);

	boolean removeAllTestpoints();

	boolean addAssertion(String processId, String location, String assertionExpression, String language);

	boolean removeAssertion(String processId, String location);

	boolean removeAllAssertions();

	void uploadAssertions(List<Map<String, Object>> assertionList);

	boolean getTesterFlag();

	void addTesterFlag(boolean flag);

	TabularData listReports();

	/**
	 * The string returned comes straight from ProcessDebugger.
	 */
	String createProcessInstance(String processId, String serviceName, String operationName, String[] message);

	String createDirectSubprocess(String processId, String input);

	/**
	 * Takes an activity instance id, not a process instance id, and returns the job variables for
	 * it as a table.
	 */
	TabularData getProcessInstanceData(String activityInstanceId);

	/**
	 * Answered from the engine's management aide rather than from the process debugger.
	 */
	TabularData listJobLinks(String processInstanceId);

	boolean isExternalReference(String activityInstanceId);
}
