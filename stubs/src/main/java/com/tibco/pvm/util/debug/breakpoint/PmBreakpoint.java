// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.pvm.util.debug.breakpoint;

import com.tibco.pvm.api.PmWuId;
import com.tibco.pvm.api.event.PmObjectEvent;
import com.tibco.pvm.util.debug.util.PmBreakWhen;

// A breakpoint on a work unit (by the id of the definition's task) and a model event code.
public class PmBreakpoint {

	public enum StopType {
		PERMANENT, ONE_RUN
	}

	private final PmWuId workUnitId;
	private final PmObjectEvent.Type type;
	private final int eventCode;
	private final PmBreakWhen when;
	private final StopType stopType;
	private volatile boolean enabled = true;
	private volatile Object additionalInfo;

	PmBreakpoint(PmWuId workUnitId, PmObjectEvent.Type type, int eventCode, PmBreakWhen when, StopType stopType) {
		this.workUnitId = workUnitId;
		this.type = type;
		this.eventCode = eventCode;
		this.when = when;
		this.stopType = stopType;
	}

	public PmWuId getWorkUnitId() {
		return workUnitId;
	}

	public StopType getStopType() {
		return stopType;
	}

	public Object getAdditionalInfo() {
		return additionalInfo;
	}

	public void setAdditionalInfo(Object additionalInfo) {
		this.additionalInfo = additionalInfo;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** This engine runs only processes, so every breakpoint is already limited to them. */
	public void onlyBreakOnProcess() {
	}

	/** Whether this specification (null parts match anything) takes in the breakpoint. */
	boolean matches(PmBreakpoint breakpoint) {
		return (workUnitId == null || workUnitId.equals(breakpoint.workUnitId))
				&& (type == null || type == breakpoint.type) && eventCode == breakpoint.eventCode
				&& (when == null || when == breakpoint.when)
				&& (stopType == null || stopType == breakpoint.stopType);
	}

	/** Whether the breakpoint stops at this event of a work unit with one of these ids. */
	boolean matches(PmWuId id, PmWuId prototypeId, int code, PmBreakWhen at) {
		return enabled && eventCode == code && (when == null || when == at)
				&& (workUnitId.equals(id) || workUnitId.equals(prototypeId));
	}
}
