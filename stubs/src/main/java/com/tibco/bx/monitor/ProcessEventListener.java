// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.bx.monitor;

import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.event.PmLifeCycleEvent;

public interface ProcessEventListener {

	void onEvent(PmProcessInstance instance, PmLifeCycleEvent event);
}
