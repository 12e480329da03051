// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.bx.api.services;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BxExtServiceManager {

	private final Map<String, BxExtServiceAgent> agents = new ConcurrentHashMap<String, BxExtServiceAgent>();

	public BxExtServiceAgent getServiceAgent(String appName, String appVersion, String moduleName, String version) {
		return agents.get(appName + "|" + appVersion + "|" + moduleName + "|" + version);
	}

	public void register(BxExtServiceAgent agent) {
		agents.put(agent.getAppName() + "|" + agent.getAppVersion() + "|" + agent.getName() + "|"
				+ agent.getVersion(), agent);
	}
}
