package com.tibco.expr.script.util;

// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
public class ScriptSpecs {

	public static final String JS_LANG_SPEC = "javascript";
}
