/*
 * Each method turns one model change into one client notification. Debugger implements it by
 * building a table with JmxDataClosure and sending a JMX notification of the matching type, and
 * ModelAnalyzer calls it only while a sender is set.
 */
package com.tibco.bx.debug.api;

import com.tibco.bx.debug.model.common.ProcessInstance;
import com.tibco.bx.debug.model.common.ProcessLink;
import com.tibco.bx.debug.model.common.ProcessTemplate;
import com.tibco.bx.debug.model.common.ProcessVisibleNode;

/**
 * Sends the model's changes to the client, one kind of notification per method.
 */
public interface INotificationSender {

	void sendTemplateNotification(ProcessTemplate template, int status);

	void sendLifeCycleNotification(ProcessInstance instance, String state, String parentActivityId);

	void sendActivityNotification(ProcessVisibleNode node, int status);

	void sendLinkNotification(ProcessLink link);

	void sendBreakpointNotification(ProcessVisibleNode node, BreakWhen breakWhen, String expr);
}
