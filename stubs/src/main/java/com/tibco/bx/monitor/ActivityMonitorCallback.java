// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.bx.monitor;

import com.tibco.bx.core.behaviors.BxState;

public class ActivityMonitorCallback {

	/** The entry model event (2) of a running activity. */
	public static boolean isActivityStarted(int eventCode, short state) {
		return eventCode == 2 && state == BxState.State.RUNNING.getCode();
	}

	/** A return model event (3, 20 or 90) of an activity that completed or faulted. */
	public static boolean isActivityDone(int eventCode, short state) {
		return (eventCode == 3 || eventCode == 20 || eventCode == 90)
				&& (state == BxState.State.COMPLETED.getCode() || state == BxState.State.FAULTED.getCode());
	}
}
