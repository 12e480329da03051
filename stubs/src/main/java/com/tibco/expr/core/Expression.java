// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.expr.core;

import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.session.PmContext;

// A compiled expression, evaluated over the variables a work unit sees.
public interface Expression {

	Object evaluate(PmContext context, PmWorkUnit target);
}
