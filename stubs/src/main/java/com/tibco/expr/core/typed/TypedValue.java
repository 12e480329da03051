// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.expr.core.typed;

public class TypedValue {
}
