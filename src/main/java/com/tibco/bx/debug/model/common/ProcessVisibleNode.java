/*
 * Holds one activity instance the client draws, tied to its process instance. Its index matches
 * the node definition's activity id and its instanceId the engine's activity instance id. Only the
 * state can change after construction. The parent may be another visible node or the instance
 * itself, which gives a tree of nodes under each ProcessContainer.
 */
package com.tibco.bx.debug.model.common;

/**
 * An activity instance that the client shows: one whose activity has a node definition.
 */
public class ProcessVisibleNode implements ProcessContainer {

	private final ProcessInstance processInstance;

	private final String index;

	private final String instanceId;

	private final String name;

	private final String type;

	/**
	 * A ProcessVisibleNode for a nested activity, or the ProcessInstance for a top-level one.
	 */
	private final ProcessContainer parent;

	/**
	 * The only mutable field; setState overwrites it with no check.
	 */
	private String state;

	/**
	 * @param index
	 *      the activity id of the node
	 * @param instanceId
	 *      the activity instance id
	 * @param parent
	 *      the parent activity's node, or the process instance
	 */
	public ProcessVisibleNode(ProcessInstance processInstance, String index, String instanceId,
			String name, String type, String state, ProcessContainer parent) {
		this.processInstance = processInstance;
		this.index = index;
		this.instanceId = instanceId;
		this.name = name;
		this.type = type;
		this.state = state;
		this.parent = parent;
	}

	public ProcessInstance getProcessInstance() {
		return processInstance;
	}

	public String getIndex() {
		return index;
	}

	@Override
	public String getInstanceId() {
		return instanceId;
	}

	public String getName() {
		return name;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getType() {
		return type;
	}

	public ProcessContainer getParent() {
		return parent;
	}
}
