/*
 * Besides the transport settings, it offers callbacks for a client connecting and for a connection
 * that fails with a JMException.
 */
package com.tibco.bx.debug.api;

import java.util.Map;

import javax.management.JMException;

/**
 * The context the engine hands to the debugger when it loads it.
 */
public interface BxDebugContext {

	/**
	 * Transport settings; "debugger.jmx.port" holds the JMXMP port as a decimal string.
	 */
	Map<String, Object> getTransportInfo();

	void clientConnected();

	void connectionFailed(JMException e);
}
