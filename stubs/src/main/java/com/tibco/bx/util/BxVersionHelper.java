// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.bx.util;

import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.session.PmContext;

public class BxVersionHelper {

	public static String getVersion(PmContext context, PmModule module) {
		return module.getVersion();
	}
}
