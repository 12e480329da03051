// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.bx.core;

import com.tibco.bx.api.BxSystem;
import com.tibco.pvm.api.session.PmContext;

public class BxSystemHelper {

	public static BxSystem getSystem(PmContext context) {
		return context.getSystem();
	}
}
