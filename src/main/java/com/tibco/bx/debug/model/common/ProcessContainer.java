/*
 * Lets a variable, node or sub-process instance name either a process instance or a visible node
 * as its parent, both reached through getInstanceId.
 */
package com.tibco.bx.debug.model.common;

/**
 * Something that holds activities or variables: a process instance or a visible node.
 */
public interface ProcessContainer {

	String getInstanceId();
}
