// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.bx.api.services;

import com.tibco.bx.api.BxExtModuleContext;
import com.tibco.bx.api.BxProcessInfo;

// An exec module: it serves the one process that its module context names.
public class BxExtExecServiceAgent extends BxExtServiceAgent {

	private final BxExtModuleContext moduleContext;
	private BxProcessInfo processInfo;
	private boolean started;

	public BxExtExecServiceAgent(String appName, String appVersion, String name, String version,
			BxExtModuleContext moduleContext) {
		super(appName, appVersion, name, version);
		this.moduleContext = moduleContext;
	}

	public void init() {
		processInfo = moduleContext.getProcessTemplateInfo(getName());
	}

	public void start() {
		started = true;
	}

	public boolean isStarted() {
		return started;
	}

	public BxProcessInfo getProcessInfo() {
		return processInfo;
	}
}
