// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.pvm.util.debug.breakpoint;

import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.util.debug.util.PmBreakWhen;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PmBreakpointManager {

	private final List<PmBreakpoint> breakpoints = new CopyOnWriteArrayList<PmBreakpoint>();

	public void addBreakpoint(PmBreakpoint breakpoint) {
		breakpoints.add(breakpoint);
	}

	public void removeBreakpoint(PmBreakpoint breakpoint) {
		breakpoints.remove(breakpoint);
	}

	public void removeAllBreakpoints() {
		breakpoints.clear();
	}

	/** The breakpoints that the specification takes in; the flag has no effect in this stand-in. */
	public List<PmBreakpoint> matchSpecification(PmBreakpoint specification, boolean flag) {
		List<PmBreakpoint> result = new ArrayList<PmBreakpoint>();
		for (PmBreakpoint breakpoint : breakpoints) {
			if (specification.matches(breakpoint)) {
				result.add(breakpoint);
			}
		}
		return result;
	}

	/** The enabled breakpoints that stop at this event, in the order they were added. */
	public List<PmBreakpoint> match(PmWuId id, PmWuId prototypeId, int code, PmBreakWhen when) {
		List<PmBreakpoint> result = new ArrayList<PmBreakpoint>();
		for (PmBreakpoint breakpoint : breakpoints) {
			if (breakpoint.matches(id, prototypeId, code, when)) {
				result.add(breakpoint);
			}
		}
		return result;
	}
}
