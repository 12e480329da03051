/*
 * Connects the debugger to the engine and fans engine events out to listeners. initialize must run
 * first: it builds the debugger kernel and a BreakpointCallback, sets the callback as the kernel's
 * stop-point callback, and installs both the kernel and this monitor in the engine system. Before
 * initialize, adding a BreakpointListener fails, because the callback is still null. Activity,
 * process and link events then go, in registration order, to every listener of the matching kind.
 */
package com.tibco.bx.debug;

import com.tibco.bx.api.BxSystem;
import com.tibco.bx.core.BxSystemHelper;
import com.tibco.bx.monitor.ActivityEventListener;
import com.tibco.bx.monitor.BxMonitorListener;
import com.tibco.bx.monitor.ProcessEventListener;
import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.event.PmLifeCycleEvent;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.util.debug.PmDebuggerKernel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Joins the debugger to the engine: it makes the debugger kernel with a BreakpointCallback as its
 * stop-point callback, and passes each engine event on to the listeners of its kind.
 */
class DebugMonitor implements BxMonitorListener {

	private PmContext context;
	private PmDebuggerKernel kernel;
	private BreakpointCallback callback;

	/**
	 * Copy-on-write lists let listeners be added while an engine thread is dispatching; each loop
	 * sees the list as it was when the loop began.
	 */
	private List<ActivityEventListener> activityListeners = new CopyOnWriteArrayList<ActivityEventListener>();
	private List<ProcessEventListener> processListeners = new CopyOnWriteArrayList<ProcessEventListener>();
	private List<LinkListener> linkListeners = new CopyOnWriteArrayList<LinkListener>();

	DebugMonitor(PmContext context) {
		this.context = context;
	}

	void initialize() {
		kernel = new PmDebuggerKernel();
		callback = new BreakpointCallback(context, kernel);
		// The callback is set before the kernel is handed to the system, so the kernel already has
		// it when the system receives it.
		kernel.setStopPointCallback(callback);
		BxSystem system = BxSystemHelper.getSystem(context);
		system.setDebuggerKernel(kernel);
		system.setMonitorListener(this);
	}

	PmDebuggerKernel getKernel() {
		return kernel;
	}

	void addListener(BreakpointListener listener) {
		callback.addListener(listener);
	}

	void addListener(ActivityEventListener listener) {
		activityListeners.add(listener);
	}

	void addListener(ProcessEventListener listener) {
		processListeners.add(listener);
	}

	void addListener(LinkListener listener) {
		linkListeners.add(listener);
	}

	public void onEvent(PmTask task, PmModelEvent event, int status) {
		for (ActivityEventListener listener : activityListeners) {
			listener.onEvent(task, event, status);
		}
	}

	public void onEvent(PmProcessInstance instance, PmLifeCycleEvent event) {
		for (ProcessEventListener listener : processListeners) {
			listener.onEvent(instance, event);
		}
	}

	public void onEvent(PmLink link) {
		for (LinkListener listener : linkListeners) {
			listener.onEvent(link);
		}
	}
}
