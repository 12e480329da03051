// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.bx.core;

import java.text.MessageFormat;

public enum BxMessageBundle {
	DEBUGGER_OPERATION_FAILED("Debugger operation {0} failed"),
	DATA_SETUP_FAILURE("Data setup failed: {0}"),
	ACTIVITY_FAULT("Activity {0} faulted");

	private final String pattern;

	BxMessageBundle(String pattern) {
		this.pattern = pattern;
	}

	public String format(Object[] args) {
		return MessageFormat.format(pattern, args == null ? new Object[0] : args);
	}
}
