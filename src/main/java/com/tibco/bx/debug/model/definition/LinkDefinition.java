/*
 * Records a link of a process definition. It keeps the source task as an object but only the EMF
 * id of the target, which matches the target's getDefinitionKey. All fields are final.
 */
package com.tibco.bx.debug.model.definition;

/**
 * A link of a process definition, from a task to the EMF id of its successor.
 */
public class LinkDefinition {

	private final ActivityDefinition from;

	private final String linkId;

	private final String name;

	private final String toTaskId;

	public LinkDefinition(ActivityDefinition from, String linkId, String name, String toTaskId) {
		this.from = from;
		this.linkId = linkId;
		this.name = name;
		this.toTaskId = toTaskId;
	}
}
