/*
 * DebugMonitor calls each registered LinkListener, in registration order, for every link event the
 * engine reports.
 */
package com.tibco.bx.debug;

import com.tibco.pvm.api.PmLink;

/**
 * Told of each link that a process instance takes.
 */
public interface LinkListener {

	void onEvent(PmLink link);
}
