/*
 * Holds one node of the client's model as sent through setNodeDefinitions. It carries the step
 * flags, the node type and name, and a back link to the engine's ActivityDefinition. It also holds
 * what stands on the node: at most one breakpoint, one test point and one assertion, each
 * independent and null when absent. All fields are set through setters, so a fresh instance has
 * null strings and false flags.
 */
package com.tibco.bx.debug.model.definition;

import com.tibco.bx.debug.api.BreakWhen;
import com.tibco.bx.debug.api.ConditionLanguage;

/**
 * A node of the client's model, tied to the engine's task by its index (the XPDL id).
 */
public class NodeDefinition {

	/**
	 * Equal to ActivityDefinition.getActivityId of the task this node stands for.
	 */
	private String index;

	/**
	 * False by default; true lets the debugger step into the node, such as a scope or sub-process.
	 */
	private boolean canStepInto;

	private boolean canStepOut;

	private String type;

	private String activityName;

	/**
	 * The node of the enclosing activity, or null for a top-level node.
	 */
	private NodeDefinition parentDefinition;

	/**
	 * Null until paired; ActivityDefinition.setNodeDefinition is the other half of the link.
	 */
	private ActivityDefinition activityDefinition;

	// non-null while a breakpoint, test point or assertion stands on the node
	private Breakpoint breakpoint;

	/**
	 * Each of breakpoint, testpoint and assertion can be set or cleared independently of the
	 * others.
	 */
	private String testpoint;

	private String assertion;

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

	public boolean isCanStepInto() {
		return canStepInto;
	}

	public void setCanStepInto(boolean canStepInto) {
		this.canStepInto = canStepInto;
	}

	public boolean isCanStepOut() {
		return canStepOut;
	}

	public void setCanStepOut(boolean canStepOut) {
		this.canStepOut = canStepOut;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public void setParentDefinition(NodeDefinition parentDefinition) {
		this.parentDefinition = parentDefinition;
	}

	public ActivityDefinition getActivityDefinition() {
		return activityDefinition;
	}

	public void setActivityDefinition(ActivityDefinition activityDefinition) {
		this.activityDefinition = activityDefinition;
	}

	public Breakpoint getBreakpoint() {
		return breakpoint;
	}

	/**
	 * Replaces any earlier breakpoint; passing null removes it.
	 */
	public void setBreakpoint(Breakpoint breakpoint) {
		this.breakpoint = breakpoint;
	}

	/**
	 * @return the emulation expression of the test point, or null
	 */
	public String getTestpoint() {
		return testpoint;
	}

	public void setTestpoint(String testpoint) {
		this.testpoint = testpoint;
	}

	/**
	 * @return the assertion expression, or null
	 */
	public String getAssertion() {
		return assertion;
	}

	public void setAssertion(String assertion) {
		this.assertion = assertion;
	}

	/**
	 * A breakpoint that stands on a node.
	 */
	public static class Breakpoint {

		/**
		 * The event of the activity at which the break applies.
		 */
		private final BreakWhen when;

		/**
		 * The condition text, read in the given language.
		 */
		private final String expression;

		private final ConditionLanguage language;

		/**
		 * Starts true, so a new breakpoint is active until setEnabled(false).
		 */
		private boolean enabled = true;

		public Breakpoint(BreakWhen when, String expression, ConditionLanguage language) {
			this.when = when;
			this.expression = expression;
			this.language = language;
		}

		public BreakWhen getWhen() {
			return when;
		}

		public String getExpression() {
			return expression;
		}

		public ConditionLanguage getLanguage() {
			return language;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
	}
}
