// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.expr.script;

import com.tibco.bx.core.behaviors.BxVariableHelper;
import com.tibco.expr.core.Expression;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.session.PmContext;

import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

// A JavaScript expression, run by Rhino with the work unit's variables in scope.
public class ScriptExpression implements Expression {

	private final String text;

	public ScriptExpression(String text) {
		this.text = text;
	}

	public Object evaluate(PmContext context, PmWorkUnit target) {
		Context cx = Context.enter();
		try {
			Scriptable scope = cx.initStandardObjects();
			for (Map.Entry<String, Object> variable : BxVariableHelper.getVariables(context, target).entrySet()) {
				ScriptableObject.putProperty(scope, variable.getKey(), Context.javaToJS(variable.getValue(), scope));
			}
			return Context.jsToJava(cx.evaluateString(scope, text, "expression", 1, null), Object.class);
		} finally {
			Context.exit();
		}
	}
}
