/*
 * Defines the model the process debugger keeps of deployed templates and running instances. The
 * query methods find templates, node definitions tied to activity definitions, threads and
 * activities. The can methods tell whether a stepping or run-control action applies to an activity
 * or thread. The fire methods are called as engine events and client changes arrive; they update
 * the model and send notifications through the sender given to setSender. setProcessDebugger must
 * come before any fire method that calls back into the debugger.
 */
package com.tibco.bx.debug.api;

import com.tibco.bx.debug.model.common.ProcessTemplate;
import com.tibco.bx.debug.model.common.ProcessVariable;
import com.tibco.bx.debug.model.common.ProcessVisibleNode;
import com.tibco.bx.debug.model.definition.ActivityDefinition;
import com.tibco.bx.debug.model.definition.NodeDefinition;
import com.tibco.bx.debug.model.instance.Activity;
import com.tibco.bx.debug.model.instance.ProcessThread;

import java.util.List;
import java.util.Map;

/**
 * The debugger's model of templates, node definitions, threads and activities.
 */
public interface IModelAnalyzer {

	String getModelType();

	void setProcessDebugger(IDebugger processDebugger);

	void setSender(INotificationSender sender);

	void clear();

	void setProcessTemplates(List<ProcessTemplate> templates);

	List<ProcessTemplate> getProcessTemplates(String processId);

	/**
	 * All three lookups take the client's location string, and ModelAnalyzer answers them the same
	 * way: by node index within the template, or null when nothing is found.
	 */
	NodeDefinition getNodeDefinition4Breakpoint(ProcessTemplate template, String location);

	NodeDefinition getNodeDefinition4Testpoint(ProcessTemplate template, String location);

	NodeDefinition getNodeDefinition4Assertion(ProcessTemplate template, String location);

	/**
	 * activityKey is matched against each definition's key; the result is null when the template
	 * or the key is unknown.
	 */
	ActivityDefinition getActivityDefinition(String templateKey, String activityKey);

	boolean isNodeDefinitionsInitialized(ProcessTemplate template);

	/**
	 * Ties each node to the activity definition whose activity id equals the node's index, and
	 * fails with MismatchedModelException when a node has no such definition.
	 */
	void initNodeDefinitions(ProcessTemplate template, Map<String, NodeDefinition> nodeMap,
			List<ActivityDefinition> activityDefinitions) throws MismatchedModelException;

	/**
	 * Takes effect only after initNodeDefinitions has run for the template.
	 */
	void uploadNodeDefinitions(ProcessTemplate template, Map<String, NodeDefinition> nodeMap)
			throws MismatchedModelException;

	ProcessThread getProcessThread(String instanceId);

	List<ProcessThread> getProcessThreads();

	Activity getActivity(String activityInstanceId);

	List<ProcessVariable> getProcessVariables(String processInstanceId);

	List<ProcessVisibleNode> getProcessNodes(String instanceId);

	boolean canStepInto(Activity activity);

	boolean canStepIntoSubProcess(Activity activity);

	boolean canStepOut(ProcessThread thread);

	boolean canStepOutCurrentProcess(ProcessThread thread);

	boolean canResume(ProcessThread thread);

	boolean canSuspend(ProcessThread thread);

	boolean canTerminate(ProcessThread thread);

	void fireProcessTemplateRegistered(ProcessTemplate template);

	/**
	 * processTemplateKey is a template key string, the same key under which templates are stored.
	 */
	void fireProcessThreadCreated(String instanceId, String processTemplateKey, String state,
			String parentInstanceId, String parentActivityId);

	void fireProcessThreadStateChanged(ProcessThread thread, String state, String message,
			Map<String, String> activityStates);

	void fireActivityCreated(ProcessThread thread, Activity parent,
			ActivityDefinition activityDefinition, String activityInstanceId, String state,
			String trackId, long tokenNumber);

	void fireActivityEnded(Activity activity, String state);

	void fireLinkExecuted(ProcessThread thread, String linkInstanceId, String linkId,
			String linkName, String fromId, String toId, String trackId, long tokenNumber);

	/**
	 * Marks the thread as stopped at the activity; the next activity event or stepping call moves
	 * it on.
	 */
	void fireBreakpointHit(Activity activity, BreakWhen breakWhen, String expr);

	void fireBreakpointAdded(ProcessTemplate template, NodeDefinition nodeDefinition,
			BreakWhen when, String condExpression, ConditionLanguage language);

	void fireBreakpointRemoved(ProcessTemplate template, NodeDefinition nodeDefinition);

	void fireBreakpointStateChanged(ProcessTemplate template, NodeDefinition nodeDefinition,
			BreakWhen when, boolean isEnabled);

	void fireSteppingInto(ProcessThread thread);

	void fireSteppingOut(ProcessThread thread);

	void fireSteppingOver(ProcessThread thread);

	void fireTestpointAdded(ProcessTemplate template, NodeDefinition nodeDefinition,
			String emulationExpression, ConditionLanguage language);

	void fireTestpointRemoved(ProcessTemplate template, NodeDefinition nodeDefinition);

	void fireAllTestpointsRemoved();

	void fireAssertionAdded(ProcessTemplate template, NodeDefinition nodeDefinition,
			String assertionExpression, ConditionLanguage language);

	void fireAssertionRemoved(ProcessTemplate template, NodeDefinition nodeDefinition);
}
