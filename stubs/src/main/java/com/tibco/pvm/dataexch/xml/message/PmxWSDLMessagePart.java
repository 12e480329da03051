// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.pvm.dataexch.xml.message;

import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.session.PmContext;

public class PmxWSDLMessagePart {

	private final Object contents;

	public PmxWSDLMessagePart(Object contents) {
		this.contents = contents;
	}

	public Object getContents(PmContext context, PmTask task, boolean flag1, boolean flag2) {
		return contents;
	}
}
