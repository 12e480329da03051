// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.expr.script;

public class ScriptExpressionFactory<T> {

	public ScriptExpression newExpression(String expression) {
		return new ScriptExpression(expression);
	}
}
