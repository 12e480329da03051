// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.pvm.util.debug;

import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.util.debug.breakpoint.PmBreakpoint;
import com.tibco.pvm.util.debug.breakpoint.PmBreakpointFactory;
import com.tibco.pvm.util.debug.breakpoint.PmBreakpointManager;
import com.tibco.pvm.util.debug.breakpoint.PmStopPoint;
import com.tibco.pvm.util.debug.breakpoint.PmStopPointCallback;
import com.tibco.pvm.util.debug.util.PmBreakWhen;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

// The debugger kernel: at each stop point the matching breakpoints go to the callback, and while the
// callback says stop, the instance's thread waits until run() or step().
public class PmDebuggerKernel {

	private final PmBreakpointManager breakpointManager = new PmBreakpointManager();
	private PmStopPointCallback<?> callback;
	private final Set<PmProcessInstance> waiting = new HashSet<PmProcessInstance>();
	private final Set<PmProcessInstance> stepping = new HashSet<PmProcessInstance>();

	public PmBreakpointManager getBreakpointManager() {
		return breakpointManager;
	}

	public void setStopPointCallback(PmStopPointCallback<?> callback) {
		this.callback = callback;
	}

	public synchronized void run(PmProcessInstance instance) {
		waiting.remove(instance);
		notifyAll();
	}

	/** The instance goes on and stops at its next stop point. */
	public synchronized void step(PmProcessInstance instance) {
		stepping.add(instance);
		waiting.remove(instance);
		notifyAll();
	}

	public synchronized void stopDebugging() {
		waiting.clear();
		stepping.clear();
		notifyAll();
	}

	/** Called by a running instance on the entry (event code 2) and the return (code 3) of each task. */
	public void stopPoint(PmProcessInstance instance, PmWorkUnit unit, PmModelEvent event, PmBreakWhen when) {
		PmWuId prototypeId = unit instanceof PmTask ? ((PmTask) unit).getPrototype(null).getId() : unit.getId();
		List<PmBreakpoint> candidates = breakpointManager.match(unit.getId(), prototypeId, event.getEventCode(), when);
		boolean step;
		synchronized (this) {
			step = stepping.remove(instance);
			// waiting before the callback runs, so a run() or step() during the callback is not lost
			waiting.add(instance);
		}
		if (step) {
			// after step() the next stop point carries a one-run breakpoint without additional info
			candidates.add(PmBreakpointFactory.createBreakpoint(unit.getId(), PmObjectEvent.Type.MODEL,
					event.getEventCode(), when, PmBreakpoint.StopType.ONE_RUN, true));
		}
		PmStopPoint stopPoint = new PmStopPoint(unit, candidates, event);
		boolean stop = !candidates.isEmpty() && callback != null
				&& (when == PmBreakWhen.ENTRY ? callback.onStopPointEntry(stopPoint) : callback.onStopPointReturn(stopPoint));
		synchronized (this) {
			if (!stop) {
				waiting.remove(instance);
				if (step) {
					stepping.add(instance);
				}
				return;
			}
			for (PmBreakpoint breakpoint : candidates) {
				if (breakpoint.getStopType() == PmBreakpoint.StopType.ONE_RUN) {
					breakpointManager.removeBreakpoint(breakpoint);
				}
			}
			while (waiting.contains(instance)) {
				try {
					wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					waiting.remove(instance);
				}
			}
		}
		callback.onStopPointRelease(stopPoint);
	}
}
