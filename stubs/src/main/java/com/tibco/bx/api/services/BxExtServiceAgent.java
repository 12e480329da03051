// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.bx.api.services;

public class BxExtServiceAgent {

	private final String appName;
	private final String appVersion;
	private final String name;
	private final String version;

	public BxExtServiceAgent(String appName, String appVersion, String name, String version) {
		this.appName = appName;
		this.appVersion = appVersion;
		this.name = name;
		this.version = version;
	}

	public String getAppName() {
		return appName;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}
}
