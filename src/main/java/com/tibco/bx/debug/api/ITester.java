package com.tibco.bx.debug.api;

/**
 * The testing side of the process debugger (test points, assertions and their reports).
 */
public interface ITester {
}
