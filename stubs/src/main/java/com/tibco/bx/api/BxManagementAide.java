// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.bx.api;

import com.tibco.bx.api.monitor.BxLinkInfo;
import com.tibco.bx.api.services.BxExtExecServiceAgent;
import com.tibco.bx.api.services.BxExtServiceAgent;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.PmProcessInstance;

import java.util.Collections;
import java.util.List;

// Starts processes for a manager, and shows the links each job took.
public class BxManagementAide {

	private final BxSystem system;

	BxManagementAide(BxSystem system) {
		this.system = system;
	}

	/** Starts the process that the started exec module serves; the message parts set its variables in order. */
	public void createProcessInstance(String appName, String appVersion, String moduleName, String moduleVersion,
			String serviceName, String operationName, String[] message, boolean listenForResponse) {
		BxExtServiceAgent agent = system.getExtServiceManager().getServiceAgent(appName, appVersion, moduleName,
				moduleVersion);
		if (!(agent instanceof BxExtExecServiceAgent) || !((BxExtExecServiceAgent) agent).isStarted()) {
			throw new IllegalArgumentException("No started exec module " + moduleName);
		}
		BxProcessInfo info = ((BxExtExecServiceAgent) agent).getProcessInfo();
		system.start(find(info.getAppName(), info.getAppVersion(), info.getModuleName(), info.getModuleVersion(),
				info.getProcessName()).getProcessDefinition(), message);
	}

	/** Starts the named process with the input as its first variable; answers the new instance's id. */
	public String createDirectSubprocess(String appName, String appVersion, String moduleName, String moduleVersion,
			String processName, String input, Boolean listenForResponse) {
		BxProcessDefinition process = find(appName, appVersion, moduleName, moduleVersion, processName);
		return system.start(process.getProcessDefinition(), input == null ? null : new String[] { input }).getId().getURI(null);
	}

	/** The links the job took, or an empty list for an unknown job. */
	public List<BxLinkInfo> getJobLinks(String instanceId) {
		PmObject instance = system.getContext().findObject(instanceId);
		return instance instanceof PmProcessInstance ? ((PmProcessInstance) instance).getLinkInfos()
				: Collections.<BxLinkInfo> emptyList();
	}

	private BxProcessDefinition find(String appName, String appVersion, String moduleName, String moduleVersion,
			String processName) {
		BxModule module = system.getModule(appName, appVersion, moduleName, moduleVersion);
		BxProcessDefinition process = module == null ? null : module.getProcessDefinition(processName);
		if (process == null) {
			throw new IllegalArgumentException("No process " + processName + " in module " + moduleName);
		}
		return process;
	}
}
