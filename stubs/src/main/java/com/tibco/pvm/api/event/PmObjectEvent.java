package com.tibco.pvm.api.event;

// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
public class PmObjectEvent {

	public enum Type {
		MODEL
	}
}
