/*
 * Holds the language and the text of a breakpoint condition; both are fixed at construction, and
 * either may be null because nothing checks them.
 */
package com.tibco.bx.debug;

import com.tibco.bx.debug.api.ConditionLanguage;

/**
 * The condition of a breakpoint: it stops only when the expression is true.
 */
public class BreakpointConditions {

	private final ConditionLanguage language;
	private final String expression;

	public BreakpointConditions(ConditionLanguage language, String expression) {
		this.language = language;
		this.expression = expression;
	}

	public String getExpression() {
		return expression;
	}

	public ConditionLanguage getLanguage() {
		return language;
	}
}
