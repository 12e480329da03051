// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.bx.monitor;

import com.tibco.pvm.api.PmLink;

// The monitor the engine reports to: activity and life-cycle events, and each link it takes.
public interface BxMonitorListener extends ActivityEventListener, ProcessEventListener {

	void onEvent(PmLink link);
}
