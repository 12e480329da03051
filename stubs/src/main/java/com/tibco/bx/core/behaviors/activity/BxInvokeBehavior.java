// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.bx.core.behaviors.activity;

// The behaviour of a task that invokes a sub-process.
public class BxInvokeBehavior {
}
