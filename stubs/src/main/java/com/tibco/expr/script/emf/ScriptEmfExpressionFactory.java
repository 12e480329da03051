// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.expr.script.emf;

import com.tibco.expr.script.ScriptExpression;
import com.tibco.expr.script.ScriptExpressionFactory;
import com.tibco.expr.script.emf.util.ScriptConfig;

// Scripts here need no configuration of EMF types, so the config does not change the expression.
public class ScriptEmfExpressionFactory<T> extends ScriptExpressionFactory<T> {

	public ScriptExpression newExpression(String expression, ScriptConfig config) {
		return newExpression(expression);
	}
}
