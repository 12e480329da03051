package com.tibco.bx.core.behaviors;

// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
// The behaviour of a task that holds a fault handler (a catch task) for its children.
public class BxFaultHandlerHost {
}
