/*
 * Tracks where one process instance's debugger thread stands. While it runs, currentActivity and
 * breakWhen are null; on a stop both are set to the activity and its event. The two setters are
 * separate, so a caller has to set or clear them together.
 */
package com.tibco.bx.debug.model.instance;

import com.tibco.bx.debug.api.BreakWhen;
import com.tibco.bx.debug.model.common.ProcessInstance;

/**
 * The debugger's thread of one process instance; its id is the process instance id.
 */
public class ProcessThread {

	private final ProcessInstance processInstance;

	// the activity the thread is stopped at, and on which event; null while it runs
	private Activity currentActivity;

	/**
	 * The event of currentActivity at which the thread stopped; it has no meaning while
	 * currentActivity is null.
	 */
	private BreakWhen breakWhen;

	public ProcessThread(ProcessInstance processInstance) {
		this.processInstance = processInstance;
	}

	public ProcessInstance getProcessInstance() {
		return processInstance;
	}

	public Activity getCurrentActivity() {
		return currentActivity;
	}

	/**
	 * Passing null marks the thread as running again.
	 */
	public void setCurrentActivity(Activity currentActivity) {
		this.currentActivity = currentActivity;
	}

	public BreakWhen getBreakWhen() {
		return breakWhen;
	}

	public void setBreakWhen(BreakWhen breakWhen) {
		this.breakWhen = breakWhen;
	}
}
