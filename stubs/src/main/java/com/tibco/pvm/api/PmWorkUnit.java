// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.pvm.api;

import com.tibco.pvm.api.session.PmContext;

public abstract class PmWorkUnit extends PmObject {

	private final String name;
	private final PmWuId id;
	private volatile short state;

	protected PmWorkUnit(String name, String uri) {
		this.name = name;
		this.id = new PmWuId(uri);
	}

	public String getName(PmContext context) {
		return name;
	}

	public PmWuId getId() {
		return id;
	}

	public short getState(PmContext context) {
		return state;
	}

	public void setState(short state) {
		this.state = state;
	}

	public abstract PmModule getModule(PmContext context);
}
