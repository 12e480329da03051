package com.tibco.pvm.dataexch.xml;

// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
public enum PmxDataMessageTypes {
	NODE
}
