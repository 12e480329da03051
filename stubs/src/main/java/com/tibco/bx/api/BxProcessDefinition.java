// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.bx.api;

import com.tibco.pvm.api.PmProcessDefinition;

public class BxProcessDefinition {

	private final BxModule module;
	private final PmProcessDefinition definition;

	public BxProcessDefinition(BxModule module, PmProcessDefinition definition) {
		this.module = module;
		this.definition = definition;
	}

	public String getName() {
		return definition.getName(null);
	}

	public BxModule getModule() {
		return module;
	}

	public PmProcessDefinition getProcessDefinition() {
		return definition;
	}

	/** The URI of the process definition. */
	public String getId() {
		return definition.getId().getURI(null);
	}
}
