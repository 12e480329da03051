// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.bx.monitor;

import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.event.PmModelEvent;

public interface ActivityEventListener {

	/** status 1: activity created, status 2: activity ended. */
	void onEvent(PmTask task, PmModelEvent event, int status);
}
