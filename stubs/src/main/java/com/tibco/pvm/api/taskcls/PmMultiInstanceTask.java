// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.pvm.api.taskcls;

import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.api.session.PmContext;

// One iteration of a repeated task; the processes of this stand-in have none, the debugger asks for them.
public class PmMultiInstanceTask extends PmTask {

	private final PmWuId masterId;
	private final int instanceNum;

	public PmMultiInstanceTask(String name, String uri, PmProcessDefinition definition, PmTask parent,
			PmWuId masterId, int instanceNum) {
		super(name, uri, definition, parent);
		this.masterId = masterId;
		this.instanceNum = instanceNum;
	}

	public PmWuId getMasterId(PmContext context) {
		return masterId;
	}

	public int getInstanceNum(PmContext context) {
		return instanceNum;
	}
}
