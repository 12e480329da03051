// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.pvm.dataexch.xml.message;

import java.util.List;

public class PmxWSDLMessage {

	private final List<PmxWSDLMessagePart> parts;

	public PmxWSDLMessage(List<PmxWSDLMessagePart> parts) {
		this.parts = parts;
	}

	public List<PmxWSDLMessagePart> getParts() {
		return parts;
	}
}
