// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.bx.core.faults;

import com.tibco.bx.core.BxMessageBundle;
import com.tibco.pvm.api.PmWorkUnit;

import javax.xml.namespace.QName;

// A fault; the engine's faults carry their name, the faulted work unit and the fault data (a DOM node).
public class BxException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final QName qName;
	private final transient PmWorkUnit source;
	private final transient Object faultData;

	public BxException(BxMessageBundle message, Object[] args, Throwable cause, QName qName,
			PmWorkUnit source, Object faultData) {
		super(message.format(args), cause);
		this.qName = qName;
		this.source = source;
		this.faultData = faultData;
	}

	public Object getFaultData() {
		return faultData;
	}

	public QName getQName() {
		return qName;
	}

	public PmWorkUnit getSource() {
		return source;
	}
}
