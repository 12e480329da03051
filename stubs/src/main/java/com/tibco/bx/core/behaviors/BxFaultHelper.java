// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.bx.core.behaviors;

import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.session.PmContext;

public class BxFaultHelper {

	/** The catch task among the task's children, or null; this engine's catch tasks catch every fault. */
	public static PmTask getFaultHandler(PmContext context, PmTask task, Object fault) {
		for (PmTask child : task.getChildTasks(context, null)) {
			if (child.isFaultHandler()) {
				return child;
			}
		}
		return null;
	}
}
