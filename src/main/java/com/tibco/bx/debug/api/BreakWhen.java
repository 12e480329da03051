/*
 * JMX clients pass these constant names as strings, and Debugger converts them with valueOf.
 */
package com.tibco.bx.debug.api;

/**
 * When a breakpoint stops an activity: on its entry, on its return, or on both.
 */
public enum BreakWhen {
	ENTRY, RETURN, BOTH
}
