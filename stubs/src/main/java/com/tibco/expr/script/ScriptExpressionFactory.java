package com.tibco.expr.script;

// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
public class ScriptExpressionFactory<T> {

	public ScriptExpression newExpression(String expression) {
		return new ScriptExpression(expression);
	}
}
