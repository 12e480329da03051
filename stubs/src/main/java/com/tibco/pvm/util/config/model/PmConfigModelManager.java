// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.pvm.util.config.model;

import com.tibco.expr.core.util.ValueBridges;
import com.tibco.expr.script.ScriptExpressionFactory;
import com.tibco.expr.script.emf.ScriptEmfExpressionFactory;

// The script manager "N2" makes JavaScript expression factories.
public class PmConfigModelManager {

	public static PmConfigModelManager getScriptManager(String name) {
		return "N2".equals(name) ? new PmConfigModelManager() : null;
	}

	public <T> ScriptExpressionFactory<T> newScriptExprFactory(String languageSpec, ValueBridges bridge,
			String product) {
		return new ScriptEmfExpressionFactory<T>();
	}
}
