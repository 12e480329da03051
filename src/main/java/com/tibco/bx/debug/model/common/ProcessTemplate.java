/*
 * Describes one deployed process by its id, name, application and module, with versions.
 * getKeyString gives an identity that stays the same however the process id was filled in. All
 * fields are final.
 */
package com.tibco.bx.debug.model.common;

/**
 * A deployed process, as the debugger knows it.
 */
public class ProcessTemplate {

	private final String processId;

	private final String processName;

	private final String appName;

	private final String appVersion;

	private final String moduleName;

	private final String moduleVersion;

	public ProcessTemplate(String processId, String processName, String appName,
			String appVersion, String moduleName, String moduleVersion) {
		this.processId = processId;
		this.processName = processName;
		this.appName = appName;
		this.appVersion = appVersion;
		this.moduleName = moduleName;
		this.moduleVersion = moduleVersion;
	}

	public String getProcessId() {
		return processId;
	}

	public String getProcessName() {
		return processName;
	}

	public String getAppName() {
		return appName;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getModuleName() {
		return moduleName;
	}

	public String getModuleVersion() {
		return moduleVersion;
	}

	/**
	 * The key leaves the process id out: templates of the same process are built with the XPDL
	 * id, the definition URI, "" or null, and must all give the same key. Null parts are allowed.
	 */
	public String getKeyString() {
		// Joins the five parts with "|". For example "OrderProcess", "App", "1.0", "Mod", "2.0"
		// gives "OrderProcess|App|1.0|Mod|2.0". A null part is written as the text "null" by
		// string concatenation.
		return processName + "|" + appName + "|" + appVersion + "|" + moduleName + "|"
				+ moduleVersion;
	}
}
