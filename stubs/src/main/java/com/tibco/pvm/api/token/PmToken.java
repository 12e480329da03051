// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.pvm.api.token;

public class PmToken {

	private final long id;

	public PmToken(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}
}
