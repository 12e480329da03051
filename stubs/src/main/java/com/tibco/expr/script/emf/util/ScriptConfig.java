package com.tibco.expr.script.emf.util;

// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
public class ScriptConfig {
}
