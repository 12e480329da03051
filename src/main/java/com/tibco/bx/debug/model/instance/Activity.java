/*
 * Holds one activity instance as the debugger tracks it. It links the engine's ActivityDefinition
 * to the client's ProcessVisibleNode. Parents form a chain of Activity objects up to the top. The
 * process instance is kept only by id, and all fields are final.
 */
package com.tibco.bx.debug.model.instance;

import com.tibco.bx.debug.model.common.ProcessVisibleNode;
import com.tibco.bx.debug.model.definition.ActivityDefinition;

/**
 * An activity instance of a process instance.
 */
public class Activity {

	private final String id;

	/**
	 * Only the id, so looking up the ProcessInstance needs a separate map.
	 */
	private final String processInstanceId;

	/**
	 * The task definition this instance runs; its getNodeDefinition decides whether the node is
	 * shown.
	 */
	private final ActivityDefinition definition;

	/**
	 * Walking parent links upward reaches a null parent at the top-level activity.
	 */
	private final Activity parent;

	private final ProcessVisibleNode node;


	/**
	 * @param id
	 *      the activity instance id
	 * @param parent
	 *      the parent activity, or null at the top
	 * @param node
	 *      the visible node, or null when the client does not show the activity
	 */
	public Activity(String id, String processInstanceId, ActivityDefinition definition,
			Activity parent, ProcessVisibleNode node) {
		this.id = id;
		this.processInstanceId = processInstanceId;
		this.definition = definition;
		this.parent = parent;
		this.node = node;
	}

	public String getId() {
		return id;
	}

	public String getProcessInstanceId() {
		return processInstanceId;
	}

	public ActivityDefinition getDefinition() {
		return definition;
	}

	public Activity getParent() {
		return parent;
	}

	public ProcessVisibleNode getNode() {
		return node;
	}
}
