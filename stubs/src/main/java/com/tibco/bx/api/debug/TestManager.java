// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.bx.api.debug;

import com.tibco.expr.core.Expression;

// The debugger's test hooks; the engine asks them at each activity with the key "<definition URI>:<EMF id>".
public interface TestManager {

	String getName();

	boolean hasTestpoint(String processName, String location, String appName, String appVersion,
			String moduleName, String moduleVersion);

	boolean isTestPoint(String key);

	Expression getTestPointEvaluator(String key);

	boolean isAssertion(String key);

	boolean isAssertPoint(String key);

	boolean getAssertion(String key);

	Expression getAssertionEvaluator(String key);

	boolean isTestEnabled();

	void collectAssertionReport(String instanceId, String processName, String activityName,
			String assertionStatus, String message);
}
