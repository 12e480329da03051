// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.pvm.dataexch.bpel;

import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.session.PmContext;

public class PmxBpelDataEnvManager {

	private static final PmxBpelDataEnv DATA_ENV = new PmxBpelDataEnv();

	public static PmxBpelDataEnv getDataEnv(PmContext context, PmWorkUnit workUnit) {
		return DATA_ENV;
	}
}
