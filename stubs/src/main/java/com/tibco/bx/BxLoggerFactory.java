// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.bx;

public class BxLoggerFactory {

	public BxLogger getLogger(Class<?> type) {
		return new BxLogger(type.getSimpleName());
	}
}
