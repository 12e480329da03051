// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.expr.core.util;

// Values cross between the script engine and the engine's data as plain Java objects here.
public class ValueBridges {

	public static <T> ValueBridges newTypeAgnosticBridge() {
		return new ValueBridges();
	}
}
