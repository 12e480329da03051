/*
 * Receives engine events already flattened into ids, states and names; the methods take only
 * strings, numbers, a map and BreakWhen, never engine types. Cache events carry just a process id.
 * Template and instance events carry the keys that tie an instance to its template and parent.
 * Activity and link events also carry the track id and token number of the step.
 */
package com.tibco.bx.debug.api;

import java.util.Map;

/**
 * Receives the events of the engine, as the core debugger reports them.
 */
public interface IDebugEventHandler {

	void handleProcessTemplateRegisteredEvent(String processId, String name, String appName,
			String appVersion, String moduleName, String moduleVersion);

	void handleBreakpointCacheEvent(String processId);

	void handleAssertionCacheEvent(String processId);

	void handleProcessInstanceCreatedEvent(String instanceId, String processTemplateKey,
			String state, String parentInstanceId, String parentActivityId);

	void handleProcessInstanceStateChangedEvent(String instanceId, String state, String message,
			Map<String, String> activityStates);

	void handleActivityEvent(String processInstanceId, String key, String activityInstanceId,
			String parentInstanceId, String state, int status, String trackId, long tokenNumber);

	void handleLinkEvent(String processInstanceId, String linkInstanceId, String linkId,
			String linkName, String fromId, String toId, String trackId, long tokenNumber);

	void handleBreakpointEvent(String activityInstanceId, BreakWhen breakWhen, String expr);
}
