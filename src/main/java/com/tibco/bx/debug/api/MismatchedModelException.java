/*
 * Being a checked exception, it must be declared by every node-definition method that can throw
 * it, up to the MBean interface.
 */
package com.tibco.bx.debug.api;

/**
 * Thrown when the node definitions of a client do not match the debugged model.
 */
public class MismatchedModelException extends Exception {

	private static final long serialVersionUID = 1L;

	public MismatchedModelException(String message) {
		super(message);
	}
}
