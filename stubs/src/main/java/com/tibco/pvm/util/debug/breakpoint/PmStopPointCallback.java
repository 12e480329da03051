// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.pvm.util.debug.breakpoint;

// Asked at each stop point that has matching breakpoints; true means the instance stops there.
public interface PmStopPointCallback<E> {

	boolean onStopPointEntry(PmStopPoint stopPoint);

	boolean onStopPointReturn(PmStopPoint stopPoint);

	void onStopPointRelease(PmStopPoint stopPoint);
}
