// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.bx;

import com.tibco.bx.core.BxMessageBundle;

import java.util.Map;

// Writes to standard error; debug output is on with -Dbx.log.debug=true.
public class BxLogger {

	private final String name;

	public BxLogger(String name) {
		this.name = name;
	}

	public boolean isDebugEnabled() {
		return Boolean.getBoolean("bx.log.debug");
	}

	public void debug(String message) {
		if (isDebugEnabled()) {
			System.err.println(name + " DEBUG " + message);
		}
	}

	public void error(BxMessageBundle message, Object[] args, Object detail, Throwable t) {
		error(message.format(args), detail == null ? null : detail.toString(), null, t);
	}

	public void error(String message, String detail, Map<String, ?> properties, Throwable t) {
		System.err.println(name + " ERROR " + message + (detail == null ? "" : " " + detail));
		if (t != null) {
			t.printStackTrace();
		}
	}
}
