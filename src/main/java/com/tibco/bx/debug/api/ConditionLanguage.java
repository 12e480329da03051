/*
 * JMX clients pass the constant name as a string, and Debugger converts it with valueOf.
 */
package com.tibco.bx.debug.api;

/**
 * Languages of breakpoint conditions, test point expressions and assertions.
 */
public enum ConditionLanguage {
	JSCRIPT, XSLT10, XSLT20
}
