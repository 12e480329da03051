// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.pvm.api.util;

public class PmLifeCycle {

	public enum Action {
		SUSPEND, RESUME, CANCEL
	}
}
