// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.bx.api.debug;

import com.tibco.bx.api.BxProcessDefinition;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmTask;

// The engine's view of a loaded debugger.
public interface BxDebugger {

	void subProcessCreated(PmTask task, PmProcessDefinition process);

	void registerProcessTemplate(BxProcessDefinition proc);
}
