/*
 * Holds one process instance for the debugger's client. Its name and index come from the
 * ProcessTemplate, so the template must be non-null before either is read. The parent is a
 * ProcessContainer, so a sub-process can hang under a visible node or under another instance.
 * State and variables can be replaced after construction. The ended flag only ever goes from false
 * to true.
 */
package com.tibco.bx.debug.model.common;

import java.util.List;

/**
 * A running (or ended) process instance.
 */
public class ProcessInstance implements ProcessContainer {

	private final String instanceId;

	private final ProcessTemplate processTemplate;

	/**
	 * Null for a starter process; otherwise the container the sub-process was started from.
	 */
	private final ProcessContainer parent;

	private final String parentActivityId;

	/**
	 * The only field besides ended and variables that can change; setState overwrites it with no
	 * check on the value.
	 */
	private String state;

	/**
	 * False until markEnded is called; no method sets it back.
	 */
	private boolean ended;

	// the variables captured just before the instance ended
	private List<ProcessVariable> variables;

	/**
	 * @param parent
	 *      the parent instance of a sub-process, null for a starter process
	 */
	public ProcessInstance(String instanceId, ProcessTemplate processTemplate, String state,
			ProcessContainer parent, String parentActivityId) {
		this.instanceId = instanceId;
		this.processTemplate = processTemplate;
		this.state = state;
		this.parent = parent;
		this.parentActivityId = parentActivityId;
	}

	@Override
	public String getInstanceId() {
		return instanceId;
	}

	public String getName() {
		return processTemplate.getProcessName();
	}

	/**
	 * The index is the template's process id, so all instances of one template share it.
	 */
	public String getIndex() {
		return processTemplate.getProcessId();
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public ProcessTemplate getProcessTemplate() {
		return processTemplate;
	}

	public ProcessContainer getParent() {
		return parent;
	}

	public String getParentActivityId() {
		return parentActivityId;
	}

	public boolean isEnded() {
		return ended;
	}

	public void markEnded() {
		this.ended = true;
	}

	public List<ProcessVariable> getVariables() {
		return variables;
	}

	/**
	 * Stores the caller's list reference as it is, so later changes to that list show through
	 * getVariables.
	 */
	public void setVariables(List<ProcessVariable> variables) {
		this.variables = variables;
	}
}
