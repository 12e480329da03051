// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.pvm.api;

import com.tibco.pvm.api.session.PmContext;

public class PmId {

	private final String uri;

	public PmId(String uri) {
		this.uri = uri;
	}

	public String getURI(PmContext context) {
		return uri;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof PmId && ((PmId) other).uri.equals(uri);
	}

	@Override
	public int hashCode() {
		return uri.hashCode();
	}

	@Override
	public String toString() {
		return uri;
	}
}
