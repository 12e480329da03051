// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.pvm.util.debug.breakpoint;

import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.util.debug.util.PmBreakWhen;

public class PmBreakpointFactory {

	/** The last flag has no effect in this stand-in. */
	public static PmBreakpoint createBreakpoint(PmWuId id, PmObjectEvent.Type type, int modelEventCode,
			PmBreakWhen when, PmBreakpoint.StopType stopType, boolean flag) {
		return new PmBreakpoint(id, type, modelEventCode, when, stopType);
	}
}
