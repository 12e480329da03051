// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.bx.api;

// The process an exec module serves.
public interface BxProcessInfo {

	String getModuleName();

	String getModuleVersion();

	String getProcessName();

	String getAppName();

	String getAppVersion();
}
