// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.bx.core.behaviors;

public class BxState {

	public enum State {
		READY(1001), RUNNING(2001), WAITING(3001), SKIPPED(5001), COMPLETED(5002), CANCELLED(5003), FAULTED(5005);

		private final short code;
		// one String object per state, so findName answers the same object each time
		private final String stateName;

		State(int code) {
			this.code = (short) code;
			this.stateName = name() + "_STATE";
		}

		public short getCode() {
			return code;
		}

		/** The state's name with the suffix "_STATE", or null for an unknown code. */
		public static String findName(short code) {
			for (State state : values()) {
				if (state.code == code) {
					return state.stateName;
				}
			}
			return null;
		}
	}
}
