// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.pvm.api;

import com.tibco.bx.api.BxSystem;
import com.tibco.bx.api.debug.BxDebugger;
import com.tibco.bx.api.debug.TestManager;
import com.tibco.bx.api.monitor.BxLinkInfo;
import com.tibco.bx.core.BxMessageBundle;
import com.tibco.bx.core.behaviors.BxAttributes;
import com.tibco.bx.core.behaviors.BxFaultHelper;
import com.tibco.bx.core.behaviors.BxState;
import com.tibco.bx.core.behaviors.BxVariableHelper;
import com.tibco.bx.core.faults.BxException;
import com.tibco.bx.monitor.BxMonitorListener;
import com.tibco.expr.core.Expression;
import com.tibco.expr.script.ScriptExpression;
import com.tibco.pvm.api.event.PmLifeCycleEvent;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.PmLifeCycle;
import com.tibco.pvm.util.debug.PmDebuggerKernel;
import com.tibco.pvm.util.debug.util.PmBreakWhen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.namespace.QName;

// A running process: it runs on its own thread, task by task along the links, and reports to the
// monitor, the debugger kernel and the test manager of its system.
public class PmProcessInstance extends PmWorkUnit implements Runnable {

	public enum SubProcessType {
		INLINE
	}

	private final PmContext context;
	private final BxSystem system;
	private final PmProcessDefinition definition;
	private final PmProcessInstance parent;
	private final PmTask spawner;
	private final PmTask rootTask;
	private final List<PmTask> tasks = new ArrayList<PmTask>();
	private final List<PmProcessInstance> subProcesses = new CopyOnWriteArrayList<PmProcessInstance>();
	private final List<BxLinkInfo> linkInfos = new CopyOnWriteArrayList<BxLinkInfo>();

	private boolean suspendRequested;
	private boolean cancelRequested;
	private boolean ended;
	private BxException failure;

	public PmProcessInstance(PmContext context, String uri, PmProcessDefinition definition,
			PmProcessInstance parent, PmTask spawner) {
		super(definition.getName(context), uri);
		this.prototype = definition;
		this.context = context;
		this.system = context.getSystem();
		this.definition = definition;
		this.parent = parent;
		this.spawner = spawner;
		String definitionUri = definition.getId().getURI(context);
		Map<PmTask, PmTask> copies = new HashMap<PmTask, PmTask>();
		// a definition lists every parent task before its children
		for (PmTask task : definition.getTasks(context, null)) {
			PmTask copy = new PmTask(task, uri + task.getId().getURI(context).substring(definitionUri.length()),
					this, copies.get(task.getParent(context)));
			copies.put(task, copy);
			tasks.add(copy);
			context.register(copy.getId().getURI(context), copy);
		}
		for (PmLink link : definition.getLinks(context, null)) {
			String linkUri = uri + link.getId().getURI(context).substring(definitionUri.length());
			context.register(linkUri, new PmLink(link, linkUri, copies.get(link.getFromTask(context)),
					copies.get(link.getToTask(context))));
		}
		rootTask = copies.get(definition.getRootTask(context));
	}

	public void start() {
		if (parent != null) {
			parent.subProcesses.add(this);
		}
		Thread thread = new Thread(this, getId().getURI(context));
		thread.setDaemon(true);
		thread.start();
	}

	public void run() {
		int code = 32;
		Object data = null;
		lifeCycleEvent(1, null);
		try {
			runTask(rootTask);
		} catch (Cancelled e) {
			code = 16;
		} catch (RuntimeException e) {
			code = 64;
			data = e.getMessage();
			failure = e instanceof BxException ? (BxException) e : null;
		}
		lifeCycleEvent(code, data);
		system.instanceEnded(this);
		synchronized (this) {
			ended = true;
			notifyAll();
		}
	}

	private void runTask(PmTask task) {
		checkLifeCycle();
		task.setState(BxState.State.RUNNING.getCode());
		activityEvent(task, 2, null, 1);
		BxMonitorListener monitor = system.getMonitorListener();
		for (PmLink link : task.getPredecessorLinks(context)) {
			if (monitor != null && link.getState(context) == PmLink.TAKEN) {
				monitor.onEvent(link);
			}
		}
		stopPoint(task, 2, PmBreakWhen.ENTRY);
		BxException fault = null;
		try {
			if (task.getChildTasks(context, null).isEmpty()) {
				work(task);
			} else {
				runChildren(task);
			}
			assertion(task);
			task.setState(BxState.State.COMPLETED.getCode());
		} catch (BxException e) {
			fault = e;
			BxAttributes.FAULT.setValue(task, e);
			BxAttributes.FAULTED.setValue(task, Boolean.TRUE);
			task.setState(BxState.State.FAULTED.getCode());
		}
		stopPoint(task, 3, PmBreakWhen.RETURN);
		activityEvent(task, 3, fault, 2);
		if (fault != null) {
			throw fault;
		}
	}

	/** Runs the children from those without incoming links, each once all its incoming links are taken. */
	private void runChildren(PmTask container) {
		List<PmTask> ready = new ArrayList<PmTask>();
		for (PmTask child : container.getChildTasks(context, null)) {
			if (!child.isFaultHandler() && child.getPredecessorLinks(context).isEmpty()) {
				ready.add(child);
			}
		}
		try {
			while (!ready.isEmpty()) {
				PmTask task = ready.remove(0);
				runTask(task);
				for (PmLink link : task.getSuccessorLinks(context)) {
					link.setState(PmLink.TAKEN);
					PmTask to = link.getToTask(context);
					linkInfos.add(new BxLinkInfo(link.getId().getURI(context), link.getName(context),
							to.getName(context), task.getId().getURI(context), to.getId().getURI(context)));
					if (allTaken(to)) {
						ready.add(to);
					}
				}
			}
		} catch (BxException fault) {
			PmTask handler = BxFaultHelper.getFaultHandler(context, container, fault);
			if (handler == null) {
				throw fault;
			}
			runTask(handler);
		}
	}

	private boolean allTaken(PmTask task) {
		for (PmLink link : task.getPredecessorLinks(context)) {
			if (link.getState(context) != PmLink.TAKEN) {
				return false;
			}
		}
		return true;
	}

	private void work(PmTask task) {
		PmTask work = task.getPrototype(context);
		TestManager testManager = system.getTestManager();
		String key = testKey(task);
		if (testManager != null && testManager.isTestPoint(key)) {
			// a test point emulates the activity: its expression, if it has one, gives the output
			Expression emulation = testManager.getTestPointEvaluator(key);
			if (emulation != null && work.output != null) {
				BxVariableHelper.update(context, work.output, emulation.evaluate(context, task), task);
			}
			return;
		}
		if (work.fault != null) {
			throw new BxException(BxMessageBundle.ACTIVITY_FAULT, new Object[] { task.getName(context) }, null,
					new QName(work.fault.getNamespaceURI(), work.fault.getLocalName()), task, work.fault);
		}
		if (work.call != null) {
			callSubProcess(task, work.call);
		}
		if (work.expression != null) {
			Object value = new ScriptExpression(work.expression).evaluate(context, task);
			if (work.output != null) {
				BxVariableHelper.update(context, work.output, value, task);
			}
		}
	}

	/** The task waits while the called process runs; a fault of that process is the task's fault. */
	private void callSubProcess(PmTask task, String processName) {
		PmProcessDefinition called = system.findDefinition(definition.getModule(context), processName);
		task.setState(BxState.State.WAITING.getCode());
		BxDebugger debugger = system.getDebugger();
		if (debugger != null) {
			debugger.subProcessCreated(task, called);
		}
		PmProcessInstance child = system.newInstance(called, this, task);
		child.start();
		child.join();
		task.setState(BxState.State.RUNNING.getCode());
		checkLifeCycle();
		if (child.failure != null) {
			throw new BxException(BxMessageBundle.ACTIVITY_FAULT, new Object[] { task.getName(context) },
					child.failure, child.failure.getQName(), task, child.failure.getFaultData());
		}
	}

	private void assertion(PmTask task) {
		TestManager testManager = system.getTestManager();
		String key = testKey(task);
		if (testManager == null || !testManager.isTestEnabled() || !testManager.isAssertion(key)) {
			return;
		}
		Expression assertion = testManager.getAssertionEvaluator(key);
		if (assertion != null) {
			boolean passed = Boolean.TRUE.equals(assertion.evaluate(context, task));
			testManager.collectAssertionReport(getId().getURI(context), getName(context), task.getName(context),
					passed ? "passed" : "failed", task.getName(context) + (passed ? " met" : " broke") + " its assertion");
		}
	}

	private String testKey(PmTask task) {
		return definition.getId().getURI(context) + ":" + BxAttributes.EMF_ID.getValue(context, task);
	}

	private void activityEvent(PmTask task, int code, Object data, int status) {
		BxMonitorListener monitor = system.getMonitorListener();
		if (monitor != null) {
			monitor.onEvent(task, new PmModelEvent(code, data), status);
		}
	}

	private void lifeCycleEvent(int code, Object data) {
		BxMonitorListener monitor = system.getMonitorListener();
		if (monitor != null) {
			monitor.onEvent(this, new PmLifeCycleEvent(code, data));
		}
	}

	private void stopPoint(PmTask task, int code, PmBreakWhen when) {
		PmDebuggerKernel kernel = system.getDebuggerKernel();
		if (kernel != null) {
			kernel.stopPoint(this, task, new PmModelEvent(code, null), when);
		}
		synchronized (this) {
			if (cancelRequested) {
				throw new Cancelled();
			}
		}
	}

	/** The task boundary: a scheduled cancel ends the instance here, a suspend waits here for resume. */
	private void checkLifeCycle() {
		boolean suspended;
		synchronized (this) {
			suspended = suspendRequested && !cancelRequested;
		}
		if (suspended) {
			lifeCycleEvent(2, null);
			boolean cancelled;
			synchronized (this) {
				while (suspendRequested && !cancelRequested) {
					try {
						wait();
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						cancelRequested = true;
					}
				}
				cancelled = cancelRequested;
			}
			if (!cancelled) {
				lifeCycleEvent(4, null);
			}
		}
		synchronized (this) {
			if (cancelRequested) {
				throw new Cancelled();
			}
		}
	}

	public synchronized void scheduleLifeCycleAction(PmContext context, PmLifeCycle.Action action, Object data) {
		if (action == PmLifeCycle.Action.SUSPEND) {
			suspendRequested = true;
		} else if (action == PmLifeCycle.Action.RESUME) {
			suspendRequested = false;
		} else if (action == PmLifeCycle.Action.CANCEL) {
			cancelRequested = true;
		}
		notifyAll();
	}

	private synchronized void join() {
		while (!ended) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	public PmProcessDefinition getPrototype(PmContext context) {
		return definition;
	}

	public PmProcessDefinition getDefinition(PmContext context) {
		return definition;
	}

	public PmProcessInstance getParentProcess(PmContext context) {
		return parent;
	}

	public PmTask getSpawner(PmContext context) {
		return spawner;
	}

	public PmTask getRootTask(PmContext context) {
		return rootTask;
	}

	public List<PmTask> getTasks(PmContext context, Object filter) {
		return new ArrayList<PmTask>(tasks);
	}

	public List<PmProcessInstance> getSubProcesses(PmContext context, SubProcessType type) {
		return new ArrayList<PmProcessInstance>(subProcesses);
	}

	/** The links this instance (a job) took, in order. */
	public List<BxLinkInfo> getLinkInfos() {
		return linkInfos;
	}

	@Override
	public PmModule getModule(PmContext context) {
		return definition.getModule(context);
	}

	private static final class Cancelled extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}
}
