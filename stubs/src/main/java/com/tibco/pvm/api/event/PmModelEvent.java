// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.pvm.api.event;

// A model event of a task: 2 on entry, 3 on return; the data of a faulted task's return is its fault.
public class PmModelEvent {

	private final int eventCode;
	private final Object data;

	public PmModelEvent(int eventCode, Object data) {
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
