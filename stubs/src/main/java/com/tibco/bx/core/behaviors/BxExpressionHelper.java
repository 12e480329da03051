// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.bx.core.behaviors;

import com.tibco.expr.script.ScriptExpression;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.dataexch.bpel.expr.PmxBpelExprFactoryManager;

public class BxExpressionHelper {

	/** Evaluates a JavaScript expression, or an XPath condition, over the work unit's variables. */
	public static Object evaluate(PmContext context, PmWorkUnit target, String expression, boolean isJavaScript) {
		if (isJavaScript) {
			return new ScriptExpression(expression).evaluate(context, target);
		}
		return PmxBpelExprFactoryManager.newExpression(context, target, expression, true, true, true)
				.evaluate(context, target);
	}
}
