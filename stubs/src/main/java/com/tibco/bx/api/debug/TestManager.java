package com.tibco.bx.api.debug;

import com.tibco.expr.core.Expression;

// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
// What the engine asks at each activity; keys are "<definition URI>:<EMF id>".
public interface TestManager {

	boolean isTestPoint(String key);

	Expression getTestPointEvaluator(String key);

	boolean isAssertion(String key);

	Expression getAssertionEvaluator(String key);

	boolean isTestEnabled();

	void collectAssertionReport(String instanceId, String processName, String activityName,
			String assertionStatus, String message);
}
