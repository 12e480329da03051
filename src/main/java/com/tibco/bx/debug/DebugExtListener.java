/*
 * Reacts to two engine events for the core debugger. When a process is deployed, it reads the XPDL
 * id from the process definition and asks the debug event handler to refresh the assertions cached
 * for that id. When an instance ends, it passes the instance's URI to cleanProcessInstance.
 */
package com.tibco.bx.debug;

import com.tibco.bx.api.BxEventListener;
import com.tibco.bx.api.BxProcessDefinition;
import com.tibco.bx.core.behaviors.BxAttributes;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.session.PmContext;

/**
 * The engine event listener of the core debugger: a deployed process gets the assertions cached for
 * its process id, and an ended instance is forgotten.
 */
class DebugExtListener implements BxEventListener {

	private PmContext context;
	private CoreDebugger coreDebugger;

	DebugExtListener(PmContext context, CoreDebugger coreDebugger) {
		this.context = context;
		this.coreDebugger = coreDebugger;
	}

	public void processDeployed(BxProcessDefinition process) {
		// The cast assumes the XPDL_ID attribute holds a String.
		String processId = (String) BxAttributes.XPDL_ID.getValue(context, process.getProcessDefinition());
		coreDebugger.getDebugEventHandler().handleAssertionCacheEvent(processId);
	}

	public void processInstanceEnded(PmProcessInstance instance) {
		coreDebugger.cleanProcessInstance(instance.getId().getURI(context));
	}
}
