// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.pvm.util.debug.breakpoint;

import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.event.PmModelEvent;

import java.util.List;

// Where a running instance may stop: a work unit, its model event, and the breakpoints that match it.
public class PmStopPoint {

	private final PmWorkUnit workUnit;
	private final List<PmBreakpoint> breakpoints;
	private final PmModelEvent event;

	public PmStopPoint(PmWorkUnit workUnit, List<PmBreakpoint> breakpoints, PmModelEvent event) {
		this.workUnit = workUnit;
		this.breakpoints = breakpoints;
		this.event = event;
	}

	public PmWorkUnit getWorkUnit() {
		return workUnit;
	}

	public List<PmBreakpoint> getBreakpoints() {
		return breakpoints;
	}

	public PmModelEvent getEvent() {
		return event;
	}
}
