// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.pvm.api.event;

public class PmObjectEvent {

	public enum Type {
		MODEL
	}
}
