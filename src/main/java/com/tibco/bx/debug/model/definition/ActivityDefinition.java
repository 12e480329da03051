/*
 * Describes one task of a process definition as the engine gives it, built into a tree. A task is
 * found by its EMF id (getDefinitionKey) and matched to the client's node by its XPDL activity id.
 * Children, parent and links are added after construction. addChild and setParent do not update
 * each other, so a caller building the tree has to make both calls.
 */
package com.tibco.bx.debug.model.definition;

import java.util.ArrayList;
import java.util.List;

/**
 * A task of a process definition, as the engine describes it.
 */
public class ActivityDefinition {

	private final String emfId;

	private final String name;

	private final String activityId;

	/**
	 * Appended in call order; addChild does not check for duplicates or set the child's parent.
	 */
	private final List<ActivityDefinition> children = new ArrayList<ActivityDefinition>();

	private final List<LinkDefinition> linkDefinitions = new ArrayList<LinkDefinition>();

	/**
	 * Null for a top-level task until setParent is called.
	 */
	private ActivityDefinition parent;

	/**
	 * Null unless the client sent a node whose index equals activityId.
	 * NodeDefinition.setActivityDefinition is the matching back link and must be set separately.
	 */
	private NodeDefinition nodeDefinition;

	/**
	 * @param emfId
	 *      the task's EMF id, the location the engine knows it by
	 * @param activityId
	 *      the task's XPDL id, the index of the client's node
	 */
	public ActivityDefinition(String emfId, String name, String activityId) {
		this.emfId = emfId;
		this.name = name;
		this.activityId = activityId;
	}

	/**
	 * The key is the EMF id, not the XPDL activity id.
	 */
	public String getDefinitionKey() {
		return emfId;
	}

	public String getName() {
		return name;
	}

	public String getActivityId() {
		return activityId;
	}

	public void addChild(ActivityDefinition child) {
		children.add(child);
	}

	public void setParent(ActivityDefinition parent) {
		this.parent = parent;
	}

	public void addLinkDefinition(LinkDefinition linkDefinition) {
		linkDefinitions.add(linkDefinition);
	}

	/**
	 * @return the client's node of this task, or null when the client does not show it
	 */
	public NodeDefinition getNodeDefinition() {
		return nodeDefinition;
	}

	public void setNodeDefinition(NodeDefinition nodeDefinition) {
		this.nodeDefinition = nodeDefinition;
	}
}
