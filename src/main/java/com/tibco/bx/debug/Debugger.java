/*
 * Exposes the process debugger over JMX as an MBean and turns model changes into JMX
 * notifications. Client operations arrive as plain strings and tables. They are converted, with
 * break-when and language names becoming enum constants and tables becoming node definitions
 * through JmxDataClosure, and are then passed to ProcessDebugger; results go back through the same
 * closure as TabularData. In the other direction, the model analyzer calls the INotificationSender
 * methods, and each one builds a table and sends it under one of five notification types. The
 * server and the object name are captured at registration and are needed by send and
 * unregisterBean.
 */
package com.tibco.bx.debug;

import com.tibco.bx.core.BxMessageBundle;
import com.tibco.bx.core.BxSystemHelper;
import com.tibco.bx.core.faults.BxException;
import com.tibco.bx.debug.api.BreakWhen;
import com.tibco.bx.debug.api.ConditionLanguage;
import com.tibco.bx.debug.api.INotificationSender;
import com.tibco.bx.debug.api.MismatchedModelException;
import com.tibco.bx.debug.model.common.ProcessInstance;
import com.tibco.bx.debug.model.common.ProcessLink;
import com.tibco.bx.debug.model.common.ProcessTemplate;
import com.tibco.bx.debug.model.common.ProcessVisibleNode;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.management.JMException;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanRegistration;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.TabularData;

/**
 * The MBean debugger: the client's operations go to the process debugger, and the model's changes
 * come back as notifications whose user data is a JmxDataClosure table.
 */
public class Debugger extends NotificationBroadcasterSupport
		implements DebuggerMBean, INotificationSender, MBeanRegistration {

	/**
	 * There is one notification type per INotificationSender method, and getNotificationInfo
	 * advertises the same five.
	 */
	public static final String TEMPLATE_NOTIFICATION = "com.tibco.bx.debug.template";
	public static final String LIFE_CYCLE_NOTIFICATION = "com.tibco.bx.debug.lifecycle";
	public static final String ACTIVITY_NOTIFICATION = "com.tibco.bx.debug.activity";
	public static final String LINK_NOTIFICATION = "com.tibco.bx.debug.link";
	public static final String BREAKPOINT_NOTIFICATION = "com.tibco.bx.debug.breakpoint";

	private ProcessDebugger processDebugger;
	private JmxDataClosure closure;
	private MBeanServer server;
	/**
	 * Set by preRegister. It is the source of every notification and the name that unregisterBean
	 * removes, so it stays null until the bean is registered.
	 */
	private ObjectName name;
	/**
	 * Gives each notification a sequence number, starting at 1, that stays unique across
	 * concurrent senders.
	 */
	private AtomicLong sequence = new AtomicLong();
	/**
	 * Volatile, so a close done on one thread is seen by later calls on other threads.
	 */
	private volatile boolean closed;

	public Debugger(ProcessDebugger processDebugger, JmxDataClosure closure) {
		this.processDebugger = processDebugger;
		this.closure = closure;
	}

	/**
	 * Keeps the server and the name chosen by the caller and returns that name unchanged, so the
	 * bean is registered under it.
	 */
	public ObjectName preRegister(MBeanServer server, ObjectName name) {
		this.server = server;
		this.name = name;
		return name;
	}

	public void postRegister(Boolean registrationDone) {
	}

	public void preDeregister() {
	}

	public void postDeregister() {
	}

	/**
	 * Relies on preRegister having stored the server and the name; before registration both are
	 * null.
	 */
	public void unregisterBean() throws JMException {
		server.unregisterMBean(name);
	}

	/**
	 * Closes the debugging session. The process debugger calls it back while it closes, so it acts once.
	 */
	public void close() {
		if (closed) {
			return;
		}
		// The flag is set before processDebugger.close(), so the call back into this method from
		// there returns at once.
		closed = true;
		processDebugger.close();
	}

	@Override
	public MBeanNotificationInfo[] getNotificationInfo() {
		return new MBeanNotificationInfo[] { new MBeanNotificationInfo(new String[] { TEMPLATE_NOTIFICATION,
				LIFE_CYCLE_NOTIFICATION, ACTIVITY_NOTIFICATION, LINK_NOTIFICATION, BREAKPOINT_NOTIFICATION },
				Notification.class.getName(), "debug events, each with a table as user data") };
	}

	/**
	 * Builds one notification with this bean's name as its source and the next sequence number,
	 * attaches the table as user data, and sends it to every registered listener through
	 * NotificationBroadcasterSupport.
	 */
	private void send(String type, TabularData data) {
		Notification notification = new Notification(type, name, sequence.incrementAndGet());
		notification.setUserData(data);
		sendNotification(notification);
	}

	/**
	 * Wraps a failure to build a notification table in an unchecked BxException with the
	 * DATA_SETUP_FAILURE message. The cause of the OpenDataException is the message argument, and
	 * the exception itself is passed along as well.
	 */
	private static BxException setupFailure(OpenDataException e) {
		return new BxException(BxMessageBundle.DATA_SETUP_FAILURE, new Object[] { e.getCause() }, e, null, null, null);
	}

	/**
	 * Maps a client's constant name to BreakWhen, and null stays null. A name that is not exactly
	 * ENTRY, RETURN or BOTH makes valueOf throw IllegalArgumentException; for example, "entry"
	 * fails because the match is case-sensitive.
	 */
	private static BreakWhen toBreakWhen(String when) {
		return when == null ? null : BreakWhen.valueOf(when);
	}

	/**
	 * Works like toBreakWhen for ConditionLanguage: null gives null, and only JSCRIPT, XSLT10 or
	 * XSLT20 are accepted.
	 */
	private static ConditionLanguage toLanguage(String language) {
		return language == null ? null : ConditionLanguage.valueOf(language);
	}

	/* INotificationSender */

	public void sendTemplateNotification(ProcessTemplate template, int status) {
		try {
			send(TEMPLATE_NOTIFICATION, closure.createTemplateNotificationData(template, status));
		} catch (OpenDataException e) {
			// The OpenDataException is rethrown unchecked, so a table that cannot be built reaches
			// whoever called the send method, such as the model analyzer.
			throw setupFailure(e);
		}
	}

	public void sendLifeCycleNotification(ProcessInstance instance, String state, String parentActivityId) {
		try {
			send(LIFE_CYCLE_NOTIFICATION, closure.createLifeCycleNotificationData(instance, state, parentActivityId));
		} catch (OpenDataException e) {
			throw setupFailure(e);
		}
	}

	public void sendActivityNotification(ProcessVisibleNode node, int status) {
		try {
			send(ACTIVITY_NOTIFICATION, closure.createActivityNotificationData(node, status));
		} catch (OpenDataException e) {
			throw setupFailure(e);
		}
	}

	public void sendLinkNotification(ProcessLink link) {
		try {
			send(LINK_NOTIFICATION, closure.createLinkNotificationData(link));
		} catch (OpenDataException e) {
			throw setupFailure(e);
		}
	}

	public void sendBreakpointNotification(ProcessVisibleNode node, BreakWhen breakWhen, String expr) {
		try {
			send(BREAKPOINT_NOTIFICATION, closure.createBreakpointNotificationData(node, breakWhen, expr));
		} catch (OpenDataException e) {
			throw setupFailure(e);
		}
	}

	/* DebuggerMBean */

	public String initialize(String modelType) {
		return processDebugger.initialize(modelType);
	}

	public void setClientReady(boolean isReady) {
		processDebugger.setClientReady(isReady);
	}

	public TabularData listProcessTemplates() {
		// Reads the templates from ProcessDebugger and has the closure convert them into a table.
		return closure.createProcessTemplateData(processDebugger.getProcessTemplates());
	}

	public void setNodeDefinitions(String processId, TabularData nodeDefinitions) throws MismatchedModelException {
		// The closure first turns the client's table into node definitions; a
		// MismatchedModelException from ProcessDebugger passes straight through to the JMX client.
		processDebugger.setNodeDefinitions(processId, closure.getNodeDefinitions(nodeDefinitions));
	}

	public void uploadNodeDefinitions(String processName, String appName, String appVersion, String moduleName,
			String moduleVersion, TabularData nodeDefinitions) throws MismatchedModelException {
		processDebugger.uploadNodeDefinitions(processName, appName, appVersion, moduleName, moduleVersion,
				closure.getNodeDefinitions(nodeDefinitions));
	}

	public boolean addBreakpoint(String processId, String location, String when, String condExpression,
			String language) {
		// The when and language names are converted first, so a bad name fails with
		// IllegalArgumentException before ProcessDebugger is called; a null condition or language
		// is passed on as null.
		return processDebugger.addBreakpoint(processId, location, toBreakWhen(when), condExpression,
				toLanguage(language));
	}

	public boolean removeBreakpoint(String processId, String location, String when) {
		return processDebugger.removeBreakpoint(processId, location, toBreakWhen(when));
	}

	public boolean removeAllBreakpoints() {
		return processDebugger.removeAllBreakpoints();
	}

	public void setBreakpointEnable(String processId, String location, String when, boolean isEnabled) {
		processDebugger.setBreakpointEnable(processId, location, toBreakWhen(when), isEnabled);
	}

	public void uploadBreakpoints(List<Map<String, Object>> breakpointInfoList) {
		processDebugger.uploadBreakpoints(breakpointInfoList);
	}

	public boolean canStepInto(String instanceId) {
		return processDebugger.canStepInto(instanceId);
	}

	public boolean canStepOut(String instanceId) {
		return processDebugger.canStepOut(instanceId);
	}

	public boolean stepInto(String instanceId) {
		return processDebugger.stepInto(instanceId);
	}

	public void stepOut(String instanceId) {
		processDebugger.stepOut(instanceId);
	}

	public void stepOver(String instanceId) {
		processDebugger.stepOver(instanceId);
	}

	public void resume(String instanceId) {
		processDebugger.resume(instanceId);
	}

	public void resumeAll() {
		processDebugger.resumeAll();
	}

	public void suspend(String instanceId) {
		processDebugger.suspend(instanceId);
	}

	public void suspendAll() {
		processDebugger.suspendAll();
	}

	public void terminate(String instanceId) {
		processDebugger.terminate(instanceId);
	}

	public void terminateAll() {
		processDebugger.terminateAll();
	}

	public void runToActivity(String instanceId, String location, String when) {
		processDebugger.runToActivity(instanceId, location, toBreakWhen(when));
	}

	public TabularData listVariables(String instanceId) {
		// Variables come from ProcessDebugger and the closure turns them into a table; the other
		// list operations work the same way, each with its own closure method.
		return closure.createVariableData(processDebugger.getVariables(instanceId));
	}

	public boolean setVariable(String instanceId, String variableName, String variableValue) {
		return processDebugger.setVariable(instanceId, variableName, variableValue);
	}

	public TabularData listActivities(String instanceId) {
		return closure.createActivitiesData(processDebugger.getProcessNodes(instanceId));
	}

	public boolean addTestpoint(String processId, String location, String emulationExpression, String language) {
		return processDebugger.addTestpoint(processId, location, emulationExpression, toLanguage(language));
	}

	public boolean removeTestpoint(String processId, String location) {
		return processDebugger.removeTestpoint(processId, location);
	}

	public boolean removeAllTestpoints() {
		return processDebugger.removeAllTestpoints();
	}

	public boolean addAssertion(String processId, String location, String assertionExpression, String language) {
		return processDebugger.addAssertion(processId, location, assertionExpression, toLanguage(language));
	}

	public boolean removeAssertion(String processId, String location) {
		return processDebugger.removeAssertion(processId, location);
	}

	public boolean removeAllAssertions() {
		return processDebugger.removeAllAssertions();
	}

	public void uploadAssertions(List<Map<String, Object>> assertionList) {
		processDebugger.uploadAssertions(assertionList);
	}

	public boolean getTesterFlag() {
		return processDebugger.getTesterFlag();
	}

	public void addTesterFlag(boolean flag) {
		processDebugger.addTesterFlag(flag);
	}

	public TabularData listReports() {
		return closure.createAssertionReportData(processDebugger.listReports());
	}

	public String createProcessInstance(String processId, String serviceName, String operationName,
			String[] message) {
		return processDebugger.createProcessInstance(processId, serviceName, operationName, message);
	}

	public String createDirectSubprocess(String processId, String input) {
		return processDebugger.createDirectSubprocess(processId, input);
	}

	public TabularData getProcessInstanceData(String activityInstanceId) {
		// The parameter is an activity instance id, and the variables ProcessDebugger reports for
		// it become a job-variable table.
		return closure.createJobVariableData(processDebugger.getProcessInstanceData(activityInstanceId));
	}

	/** The links the engine keeps for a job (process instance). */
	public TabularData listJobLinks(String processInstanceId) {
		// Unlike the other operations, this one does not go through a ProcessDebugger method. It
		// reaches the engine system through the core debugger's context, asks the management aide
		// for the job links, and has the closure turn them into a table.
		return closure.createJobLinkData(BxSystemHelper.getSystem(processDebugger.coreDebugger.getContext())
				.getManagementAide().getJobLinks(processInstanceId));
	}

	public boolean isExternalReference(String activityInstanceId) {
		return processDebugger.isExternalReference(activityInstanceId);
	}
}
