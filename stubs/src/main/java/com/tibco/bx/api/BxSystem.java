// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.bx.api;

import com.tibco.bx.BxLogger;
import com.tibco.bx.BxLoggerFactory;
import com.tibco.bx.api.debug.BxDebugger;
import com.tibco.bx.api.debug.TestManager;
import com.tibco.bx.api.services.BxExtExecServiceAgent;
import com.tibco.bx.api.services.BxExtServiceManager;
import com.tibco.bx.core.behaviors.BxAttributes;
import com.tibco.bx.core.behaviors.BxFaultHandlerHost;
import com.tibco.bx.core.behaviors.BxVariableHelper;
import com.tibco.bx.core.behaviors.activity.BxInvokeBehavior;
import com.tibco.bx.monitor.BxMonitorListener;
import com.tibco.expr.core.util.type.TypeName;
import com.tibco.expr.script.emf.util.ScriptConfig;
import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.attr.PmAttribute;
import com.tibco.pvm.api.util.attr.PmDataType;
import com.tibco.pvm.util.debug.PmDebuggerKernel;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.osgi.framework.Bundle;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

// The engine: it deploys modules read from XML, runs their processes, and reports to the debugger
// it has loaded (BW mode is a setting of the system).
public class BxSystem {

	private static final String XSD = "http://www.w3.org/2001/XMLSchema";

	private final boolean bw;
	private final PmContext context = new PmContext(this);
	private final BxLogger log = new BxLogger("BxSystem");
	private final BxLoggerFactory loggerFactory = new BxLoggerFactory();
	private final BxManagementAide managementAide = new BxManagementAide(this);
	private final BxExtServiceManager extServiceManager = new BxExtServiceManager();
	private final List<BxModule> modules = new CopyOnWriteArrayList<BxModule>();
	private final List<BxEventListener> eventListeners = new CopyOnWriteArrayList<BxEventListener>();
	private final AtomicInteger ids = new AtomicInteger();
	private volatile TestManager testManager;
	private volatile BxDebugger debugger;
	private volatile PmDebuggerKernel debuggerKernel;
	private volatile BxMonitorListener monitorListener;

	public BxSystem(boolean bw) {
		this.bw = bw;
	}

	public PmContext getContext() {
		return context;
	}

	public BxLogger getLog() {
		return log;
	}

	public BxLoggerFactory getLoggerFactory() {
		return loggerFactory;
	}

	public boolean isBW() {
		return bw;
	}

	public BxManagementAide getManagementAide() {
		return managementAide;
	}

	public BxExtServiceManager getExtServiceManager() {
		return extServiceManager;
	}

	public BxCDSSerializer getBxCDSserializer() {
		return new BxCDSSerializer();
	}

	public ClassLoader getClassLoader(PmModule module) {
		return BxSystem.class.getClassLoader();
	}

	/** No OSGi framework runs here, so no module has a bundle. */
	public Bundle getBundle(PmModule module) {
		return null;
	}

	/** The system keeps no parsed script descriptors. */
	public Map<String, ScriptConfig> getParsedDescriptor(URL url) {
		return null;
	}

	public void registerEventListener(BxEventListener listener) {
		eventListeners.add(listener);
	}

	public void unregisterEventListener(BxEventListener listener) {
		eventListeners.remove(listener);
	}

	public TestManager getTestManager() {
		return testManager;
	}

	public void setTestManager(TestManager testManager) {
		this.testManager = testManager;
	}

	public BxDebugger getDebugger() {
		return debugger;
	}

	/** Loads a debugger; it is told about every process already deployed. */
	public void setDebugger(BxDebugger debugger) {
		this.debugger = debugger;
		for (BxModule module : modules) {
			for (PmProcessDefinition definition : module.getPmModule().getDefinitions(context)) {
				debugger.registerProcessTemplate(new BxProcessDefinition(module, definition));
			}
		}
	}

	public PmDebuggerKernel getDebuggerKernel() {
		return debuggerKernel;
	}

	public void setDebuggerKernel(PmDebuggerKernel debuggerKernel) {
		this.debuggerKernel = debuggerKernel;
	}

	public BxMonitorListener getMonitorListener() {
		return monitorListener;
	}

	public void setMonitorListener(BxMonitorListener monitorListener) {
		this.monitorListener = monitorListener;
	}

	public List<PmModule> getModules() {
		List<PmModule> result = new ArrayList<PmModule>();
		for (BxModule module : modules) {
			result.add(module.getPmModule());
		}
		return result;
	}

	/** The module with these names and versions; a null part matches any. */
	public BxModule getModule(String appName, String appVersion, String moduleName, String moduleVersion) {
		for (BxModule module : modules) {
			if (matches(appName, module.getAppName()) && matches(appVersion, module.getAppVersion())
					&& matches(moduleName, module.getName()) && matches(moduleVersion, module.getVersion())) {
				return module;
			}
		}
		return null;
	}

	private static boolean matches(String wanted, String actual) {
		return wanted == null || wanted.equals(actual);
	}

	public BxExtExecServiceAgent createBWExecModule(String execModuleName, String version,
			BxExtModuleContext moduleContext) {
		BxExtExecServiceAgent agent = new BxExtExecServiceAgent(moduleContext.getAppContext().getName(),
				moduleContext.getAppContext().getVersion(), execModuleName, version, moduleContext);
		extServiceManager.register(agent);
		return agent;
	}

	/** The process with this name or id, in the module first, else in any module. */
	public PmProcessDefinition findDefinition(PmModule module, String processName) {
		BxProcessDefinition process = new BxModule(module, context).getProcessDefinition(processName);
		for (int i = 0; process == null && i < modules.size(); i++) {
			process = modules.get(i).getProcessDefinition(processName);
		}
		if (process == null) {
			throw new IllegalArgumentException("No process " + processName);
		}
		return process.getProcessDefinition();
	}

	public PmProcessInstance newInstance(PmProcessDefinition definition, PmProcessInstance parent, PmTask spawner) {
		String uri = "pvm:pi:" + ids.incrementAndGet();
		PmProcessInstance instance = new PmProcessInstance(context, uri, definition, parent, spawner);
		context.register(uri, instance);
		return instance;
	}

	/** Starts an instance; the input parts set the process variables in their order. */
	public PmProcessInstance start(PmProcessDefinition definition, String[] input) {
		PmProcessInstance instance = newInstance(definition, null, null);
		PmTask root = instance.getRootTask(context);
		List<PmAttribute> variables = root.getAttributes(context, PmObject.DATA);
		for (int i = 0; input != null && i < input.length && i < variables.size(); i++) {
			BxVariableHelper.update(context, variables.get(i).getName(), input[i], root);
		}
		instance.start();
		return instance;
	}

	public void instanceEnded(PmProcessInstance instance) {
		for (BxEventListener listener : eventListeners) {
			listener.processInstanceEnded(instance);
		}
	}

	/**
	 * Deploys the modules of an XML file (see stubs/src/main/resources/sample-processes.xml); a module
	 * replaces one of the same name and version. The debugger and the event listeners are told.
	 */
	public List<BxModule> deploy(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
		List<BxModule> deployed = new ArrayList<BxModule>();
		for (Element element : children(root, "module")) {
			PmModule pmModule = new PmModule(element.getAttribute("name"), element.getAttribute("version"));
			BxAttributes.APP_NAME.setValue(pmModule, element.getAttribute("app"));
			BxAttributes.APP_VERSION.setValue(pmModule, element.getAttribute("appVersion"));
			for (Element process : children(element, "process")) {
				String uri = "pvm:pd:" + ids.incrementAndGet();
				PmProcessDefinition definition = new PmProcessDefinition(uri, process.getAttribute("name"), pmModule);
				BxAttributes.XPDL_ID.setValue(definition, process.getAttribute("id"));
				context.register(uri, definition);
				addTask(definition, null, process, "Root Task", process.getAttribute("id"));
				pmModule.getDefinitions(context).add(definition);
			}
			BxModule module = new BxModule(pmModule, context);
			modules.removeIf(old -> old.getName().equals(module.getName()) && old.getVersion().equals(module.getVersion()));
			modules.add(module);
			deployed.add(module);
		}
		for (BxModule module : deployed) {
			for (PmProcessDefinition definition : module.getPmModule().getDefinitions(context)) {
				BxProcessDefinition process = new BxProcessDefinition(module, definition);
				if (debugger != null) {
					debugger.registerProcessTemplate(process);
				}
				for (BxEventListener listener : eventListeners) {
					listener.processDeployed(process);
				}
			}
		}
		return deployed;
	}

	/** A task and, below it, its variables, tasks, catch task and links; the EMF id is the path of ids. */
	private PmTask addTask(PmProcessDefinition definition, PmTask parent, Element element, String name, String emfId) {
		String uri = definition.getId().getURI(context) + "/" + (parent == null ? "root" : emfId);
		PmTask task = new PmTask(name, uri, definition, parent);
		if (parent != null) {
			BxAttributes.EMF_ID.setValue(task, emfId);
			BxAttributes.XPDL_ID.setValue(task, element.getAttribute("id"));
		}
		definition.addTask(task);
		context.register(uri, task);
		Map<String, PmTask> children = new HashMap<String, PmTask>();
		boolean hasCatch = false;
		Node fault = null;
		for (Element child : children(element, null)) {
			String kind = child.getLocalName();
			if (kind.equals("variable")) {
				task.setAttribute(variable(child));
			} else if (kind.equals("task") || kind.equals("catch")) {
				String id = child.getAttribute("id");
				children.put(id, addTask(definition, task, child, child.getAttribute("name"), emfId + "/" + id));
				hasCatch |= kind.equals("catch");
			} else if (kind.equals("fault")) {
				fault = children(child, null).get(0);
			}
		}
		for (Element link : children(element, "link")) {
			String id = link.getAttribute("id");
			String linkUri = definition.getId().getURI(context) + "/link/" + id;
			PmLink pmLink = new PmLink(link.getAttribute("name"), linkUri, children.get(link.getAttribute("from")),
					children.get(link.getAttribute("to")));
			BxAttributes.XPDL_ID.setValue(pmLink, id);
			definition.addLink(pmLink);
			context.register(linkUri, pmLink);
		}
		String call = attribute(element, "call");
		if (call != null) {
			// a sub-process is reached through a wire, not as an external reference
			BxAttributes.BW_WIRE.setValue(task, Boolean.TRUE);
		}
		task.define(call != null ? BxInvokeBehavior.class : hasCatch ? BxFaultHandlerHost.class : null,
				"catch".equals(element.getLocalName()), attribute(element, "expression"), attribute(element, "output"),
				call, fault);
		return task;
	}

	/** A variable of type string, list (of item elements) or xml (its one element). */
	private static PmAttribute variable(Element element) {
		String type = element.getAttribute("type");
		Object value;
		TypeName<String> typeName;
		if (type.equals("string")) {
			typeName = new TypeName<String>(XSD, "string");
			value = element.hasChildNodes() ? element.getTextContent() : null;
		} else if (type.equals("list")) {
			typeName = new TypeName<String>(XSD, "list");
			List<String> items = new ArrayList<String>();
			for (Element item : children(element, "item")) {
				items.add(item.getTextContent());
			}
			value = items;
		} else if (type.equals("xml")) {
			Element xml = children(element, null).get(0);
			typeName = new TypeName<String>(xml.getNamespaceURI(), xml.getLocalName());
			value = xml;
		} else {
			throw new IllegalArgumentException("Unknown variable type " + type);
		}
		return new PmAttribute(element.getAttribute("name"), new PmDataType(typeName), value);
	}

	private static String attribute(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> result = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && (name == null || name.equals(node.getLocalName()))) {
				result.add((Element) node);
			}
		}
		return result;
	}
}
