package com.tibco.expr.core.typed;

// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
public class TypedValue {
}
