// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.pvm.util.debug.util;

// null stands for both.
public enum PmBreakWhen {
	ENTRY, RETURN
}
