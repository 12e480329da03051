// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.bx.api;

import com.tibco.bx.core.behaviors.BxAttributes;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.session.PmContext;

// A deployed module, as the system shows it.
public class BxModule {

	private final PmModule module;
	private final PmContext context;

	public BxModule(PmModule module, PmContext context) {
		this.module = module;
		this.context = context;
	}

	public String getName() {
		return module.getName(context);
	}

	public String getVersion() {
		return module.getVersion();
	}

	public String getAppName() {
		return BxAttributes.APP_NAME.getStringValue(context, module);
	}

	public String getAppVersion() {
		return BxAttributes.APP_VERSION.getStringValue(context, module);
	}

	/** The process with this name or process id, or null. */
	public BxProcessDefinition getProcessDefinition(String processName) {
		for (PmProcessDefinition definition : module.getDefinitions(context)) {
			if (processName.equals(definition.getName(context))
					|| processName.equals(BxAttributes.XPDL_ID.getValue(context, definition))) {
				return new BxProcessDefinition(this, definition);
			}
		}
		return null;
	}

	public PmModule getPmModule() {
		return module;
	}
}
