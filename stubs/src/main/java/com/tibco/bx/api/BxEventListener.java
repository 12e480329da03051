// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.bx.api;

import com.tibco.pvm.api.PmProcessInstance;

// What the engine tells the listeners registered with BxSystem.registerEventListener.
public interface BxEventListener {

	/** A process definition was deployed (after the debugger was told). */
	void processDeployed(BxProcessDefinition process);

	/** An instance has ended, after its last life-cycle event. */
	void processInstanceEnded(PmProcessInstance instance);
}
