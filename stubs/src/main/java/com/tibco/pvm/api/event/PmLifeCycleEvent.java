// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.pvm.api.event;

// Life-cycle codes: 1 started, 2 suspended, 4 resumed, 16 cancelled, 32 completed, 64 failed.
public class PmLifeCycleEvent {

	private final int eventCode;
	private final Object data;

	public PmLifeCycleEvent(int eventCode, Object data) {
		this.eventCode = eventCode;
		this.data = data;
	}

	public int getEventCode() {
		return eventCode;
	}

	public Object getData() {
		return data;
	}
}
