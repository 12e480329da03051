/*
 * Builds and wires one debugger for the engine. createDebugger makes the four parts and links them
 * to each other, registers the MBean, installs the process debugger in the system, and then starts
 * the JMX service.
 */
package com.tibco.bx.debug;

import com.tibco.bx.api.BxSystem;
import com.tibco.bx.debug.api.BxDebugContext;
import com.tibco.bx.debug.model.ModelAnalyzer;

import javax.management.JMException;
import javax.management.MBeanServer;

/**
 * The start: the engine calls it to load the debugger.
 */
public class DebuggerFactory {

	/**
	 * Creates and joins the process debugger, its model analyzer, the core debugger and the MBean,
	 * registers the MBean, hands the process debugger to the engine and starts the JMX service.
	 */
	public static ProcessDebugger createDebugger(BxSystem system, MBeanServer mBeanServer,
			BxDebugContext debugContext, String nodeName) throws JMException {
		ProcessDebugger processDebugger = new ProcessDebugger();
		ModelAnalyzer modelAnalyzer = new ModelAnalyzer();
		CoreDebugger coreDebugger = new CoreDebugger(system, processDebugger);
		Debugger debugger = new Debugger(processDebugger, new JmxDataClosure(system.getLog()));
		processDebugger.setModelAnalyzer(modelAnalyzer);
		processDebugger.setCoreDebugger(coreDebugger);
		processDebugger.setDebugger(debugger);
		// The model analyzer sends its notifications through the MBean, which serves as its
		// INotificationSender.
		modelAnalyzer.setSender(debugger);
		// If registration fails, a JMException is thrown here, before the system is given the
		// debugger and before the service is started.
		mBeanServer.registerMBean(debugger, processDebugger.getDebuggerObjectName(nodeName));
		system.setDebugger(processDebugger);
		processDebugger.startDebuggerService(mBeanServer, debugContext, nodeName);
		return processDebugger;
	}
}
