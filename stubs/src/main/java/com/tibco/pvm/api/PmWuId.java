// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.pvm.api;

// The id of a work unit.
public class PmWuId extends PmId {

	public PmWuId(String uri) {
		super(uri);
	}
}
