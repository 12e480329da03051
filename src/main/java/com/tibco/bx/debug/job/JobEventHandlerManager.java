/*
 * Stores variable lists by activity instance id; adding for an id already present replaces the
 * earlier list.
 */
package com.tibco.bx.debug.job;

import com.tibco.bx.debug.model.instance.Variable;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the variables of each ended job activity, by activity instance id.
 */
public class JobEventHandlerManager {

	// written by engine threads, read and cleared by client threads
	private final Map<String, List<Variable>> processInstanceData = new ConcurrentHashMap<String, List<Variable>>();

	public void addJobActivities(String activityInstanceId, List<Variable> variables) {
		// ConcurrentHashMap rejects a null key or a null list, so both must be non-null.
		processInstanceData.put(activityInstanceId, variables);
	}

	/**
	 * @return the live map, not a copy
	 */
	public Map<String, List<Variable>> getAllProcessInstanceData() {
		return processInstanceData;
	}
}
