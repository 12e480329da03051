// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.bx.core.behaviors;

// The behaviour of a task that holds a fault handler (a catch task) for its children.
public class BxFaultHandlerHost {
}
