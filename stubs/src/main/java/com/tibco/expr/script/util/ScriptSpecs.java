// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.expr.script.util;

public class ScriptSpecs {

	public static final String JS_LANG_SPEC = "javascript";
}
