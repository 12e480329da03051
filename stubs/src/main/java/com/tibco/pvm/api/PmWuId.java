package com.tibco.pvm.api;

// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
// The id of a work unit.
public class PmWuId extends PmId {

	public PmWuId(String uri) {
		super(uri);
	}
}
