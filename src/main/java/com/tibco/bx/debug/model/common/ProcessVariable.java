/*
 * Holds one variable as shown to the client. Id, name and parent are fixed at construction, while
 * namespace, type and value are filled in later through setters and stay null until then.
 */
package com.tibco.bx.debug.model.common;

/**
 * A variable of a process instance or of a visible node, as the client sees it.
 */
public class ProcessVariable {

	private final String variableId;

	private final String name;

	/**
	 * Either the owning process instance or the visible node whose activity holds the variable.
	 */
	private final ProcessContainer parent;

	private String namespace;

	private String type;

	/**
	 * Null until setValue is called; the value is held as text whatever the type says.
	 */
	private String value;

	public ProcessVariable(String variableId, String name, ProcessContainer parent) {
		this.variableId = variableId;
		this.name = name;
		this.parent = parent;
	}

	public String getName() {
		return name;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public ProcessContainer getParent() {
		return parent;
	}
}
