/*
 * BreakpointListeners are registered through DebugMonitor, which hands them to its
 * BreakpointCallback, and are told each time a task halts.
 */
package com.tibco.bx.debug;

import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.util.debug.breakpoint.PmBreakpoint;

/**
 * Told when a task stops at a breakpoint; the type is "com.tibco.bx.eventEntry" or
 * "com.tibco.bx.eventExit".
 */
public interface BreakpointListener {

	void onBreak(PmTask task, PmBreakpoint breakpoint, String type);
}
