// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.pvm.api;

import com.tibco.bx.core.behaviors.BxState;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.token.PmToken;
import com.tibco.pvm.api.util.attr.PmAttribute;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

// A task of a definition, or its copy in a running instance (whose prototype is the definition's task).
public class PmTask extends PmWorkUnit {

	private final PmProcessDefinition definition;
	private final PmProcessInstance process;
	private final PmTask parent;
	private final List<PmTask> children = new ArrayList<PmTask>();
	final List<PmLink> predecessorLinks = new ArrayList<PmLink>();
	final List<PmLink> successorLinks = new ArrayList<PmLink>();

	// what the task does, set on a definition's task
	Class<?> behavior;
	boolean faultHandler;
	String expression;
	String output;
	String call;
	Node fault;

	public PmTask(String name, String uri, PmProcessDefinition definition, PmTask parent) {
		super(name, uri);
		this.definition = definition;
		this.process = null;
		this.parent = parent;
		if (parent != null) {
			parent.children.add(this);
		}
	}

	/** The copy of a definition's task in an instance, with fresh copies of its variables. */
	PmTask(PmTask prototype, String uri, PmProcessInstance process, PmTask parent) {
		super(prototype.getName(null), uri);
		this.prototype = prototype;
		this.definition = prototype.definition;
		this.process = process;
		this.parent = parent;
		this.behavior = prototype.behavior;
		this.faultHandler = prototype.faultHandler;
		setState(BxState.State.READY.getCode());
		if (parent != null) {
			parent.children.add(this);
		}
		for (PmAttribute variable : prototype.getAttributes(null, DATA)) {
			Object value = variable.getValue();
			if (value instanceof Node) {
				value = ((Node) value).cloneNode(true);
			} else if (value instanceof List) {
				value = new ArrayList<Object>((List<?>) value);
			}
			setAttribute(new PmAttribute(variable.getName(), variable.getDataType(), value));
		}
	}

	public void define(Class<?> behavior, boolean faultHandler, String expression, String output, String call,
			Node fault) {
		this.behavior = behavior;
		this.faultHandler = faultHandler;
		this.expression = expression;
		this.output = output;
		this.call = call;
		this.fault = fault;
	}

	public PmProcessInstance getProcess(PmContext context) {
		return process;
	}

	public PmTask getPrototype(PmContext context) {
		return prototype == null ? this : (PmTask) prototype;
	}

	public PmTask getParent(PmContext context) {
		return parent;
	}

	public List<PmTask> getChildTasks(PmContext context, Object filter) {
		return new ArrayList<PmTask>(children);
	}

	public List<PmLink> getPredecessorLinks(PmContext context) {
		return new ArrayList<PmLink>(predecessorLinks);
	}

	public List<PmLink> getSuccessorLinks(PmContext context) {
		return new ArrayList<PmLink>(successorLinks);
	}

	public boolean isBehaviorInstanceof(PmContext context, Class<?> type) {
		return behavior != null && type.isAssignableFrom(behavior);
	}

	public boolean isFaultHandler() {
		return faultHandler;
	}

	/** Each instance runs on one thread, without tokens. */
	public PmToken getToken(PmContext context) {
		return null;
	}

	@Override
	public PmModule getModule(PmContext context) {
		return definition.getModule(context);
	}
}
