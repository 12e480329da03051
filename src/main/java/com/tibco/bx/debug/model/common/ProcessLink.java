/*
 * Holds one taken link of a process instance. The link keeps its link id, its own instance id and
 * the visible nodes at both ends. All fields are final and set once in the constructor.
 */
package com.tibco.bx.debug.model.common;

/**
 * A link taken between two visible nodes of a process instance.
 */
public class ProcessLink {

	private final ProcessInstance processInstance;

	/**
	 * Shared by every taking of this link in the definition.
	 */
	private final String index;

	private final String name;

	/**
	 * Differs for each taking, so one link id can appear under several instance ids.
	 */
	private final String instanceId;

	/**
	 * The node the link leaves from; the link is directed, and to is where it arrives.
	 */
	private final ProcessVisibleNode from;

	private final ProcessVisibleNode to;

	/**
	 * @param index
	 *      the link id
	 * @param instanceId
	 *      the link instance id
	 */
	public ProcessLink(ProcessInstance processInstance, String index, String name,
			String instanceId, ProcessVisibleNode from, ProcessVisibleNode to) {
		this.processInstance = processInstance;
		this.index = index;
		this.name = name;
		this.instanceId = instanceId;
		this.from = from;
		this.to = to;
	}

	public String getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public ProcessInstance getProcessInstance() {
		return processInstance;
	}

	public ProcessVisibleNode getFrom() {
		return from;
	}

	public ProcessVisibleNode getTo() {
		return to;
	}
}
