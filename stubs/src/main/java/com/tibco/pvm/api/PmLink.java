// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.pvm.api;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.token.PmToken;

import java.util.ArrayList;
import java.util.List;

// A control link between two sibling tasks; in an instance, state 5101 marks it taken.
public class PmLink extends PmWorkUnit {

	public static final short TAKEN = 5101;

	private final PmTask fromTask;
	private final PmTask toTask;

	public PmLink(String name, String uri, PmTask fromTask, PmTask toTask) {
		super(name, uri);
		this.fromTask = fromTask;
		this.toTask = toTask;
		fromTask.successorLinks.add(this);
		toTask.predecessorLinks.add(this);
	}

	PmLink(PmLink prototype, String uri, PmTask fromTask, PmTask toTask) {
		this(prototype.getName(null), uri, fromTask, toTask);
		this.prototype = prototype;
	}

	public PmTask getFromTask(PmContext context) {
		return fromTask;
	}

	public PmTask getToTask(PmContext context) {
		return toTask;
	}

	/** The tasks the link leads to; every link here is a control link to one task. */
	public List<PmTask> getSuccessors(PmContext context, Class<?> type) {
		List<PmTask> successors = new ArrayList<PmTask>();
		successors.add(toTask);
		return successors;
	}

	public PmToken getToken(PmContext context) {
		return null;
	}

	@Override
	public PmModule getModule(PmContext context) {
		return fromTask.getModule(context);
	}
}
