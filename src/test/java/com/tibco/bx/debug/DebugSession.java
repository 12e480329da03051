/*
 * Sets up a test host. The constructor deploys the sample processes, creates the debugger on a
 * private MBean server and listens to it through a proxy. Each notification goes both into history
 * and into a queue. open() brings the debugger to a usable state, after which startOrder() and
 * await() drive and observe it. await() consumes notifications from the queue, while seen() only
 * reads history. The class also acts as the BxDebugContext, logging the callbacks and handing out
 * the port.
 */
package com.tibco.bx.debug;

import static org.junit.Assert.fail;

import com.tibco.bx.api.BxSystem;
import com.tibco.bx.debug.api.BxDebugContext;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.JMException;
import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.Notification;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

/**
 * A host with the sample processes and the debugger loaded through DebuggerFactory; the test is the
 * client, on the MBean, and reads the notifications it gets.
 */
class DebugSession implements BxDebugContext {

	/**
	 * Process ids passed to setNodeDefinitions and createProcessInstance.
	 */
	static final String ORDER = "OrderProcess_id";
	static final String SHIP = "ShipProcess_id";
	/**
	 * Each row has the format nodes() parses. For example "check,Check,Task,scope1,false,true" is
	 * a Task under scope1 that can be stepped out of but not into. An empty parent field, as in
	 * "receive", marks a top-level node.
	 */
	static final String[] ORDER_NODES = { "receive,Receive,Task,,false,false", "scope1,Check Scope,Scope,,true,false",
			"check,Check,Task,scope1,false,true", "validate,Validate,Task,scope1,false,true",
			"catch1,Catch,Catch,scope1,true,true", "recover,Recover,Task,catch1,false,true", "ship,Ship,SubProcess,,true,false" };

	final BxSystem system;
	final int port;
	/**
	 * newMBeanServer keeps no reference to the server in the factory, so sessions in one JVM do
	 * not share MBeans.
	 */
	final MBeanServer server = MBeanServerFactory.newMBeanServer();
	final ObjectName name;
	final DebuggerMBean debugger;
	/**
	 * Copy-on-write lists because the context callbacks and the listener may run on threads other
	 * than the test's.
	 */
	final List<String> contextEvents = new CopyOnWriteArrayList<String>();
	/**
	 * Drained by await; history keeps every notification for seen.
	 */
	private final BlockingQueue<Notification> notifications = new LinkedBlockingQueue<Notification>();
	final List<Notification> history = new CopyOnWriteArrayList<Notification>();

	/**
	 * Uses a free port found at construction.
	 */
	DebugSession(boolean bw) throws Exception {
		this(bw, freePort());
	}

	DebugSession(boolean bw, int port) throws Exception {
		this.port = port;
		system = new BxSystem(bw);
		system.deploy(DebugSession.class.getResourceAsStream("/sample-processes.xml"));
		// Runs after deploy, so the debugger starts with the sample processes already on the host.
		ProcessDebugger processDebugger = DebuggerFactory.createDebugger(system, server, this, "test:node");
		name = processDebugger.getDebuggerObjectName("test:node");
		debugger = JMX.newMBeanProxy(server, name, DebuggerMBean.class);
		// Registered after the proxy is made; each notification is copied into both history and
		// the queue.
		server.addNotificationListener(name, (notification, handback) -> {
			history.add(notification);
			notifications.add(notification);
		}, null, null);
	}

	/**
	 * Binding port 0 lets the system pick a free port; the socket is closed before the number is
	 * returned.
	 */
	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** initialize, list the templates and give the node definitions of both processes. */
	DebugSession open() throws Exception {
		// Order: initialize first, then the template list, then node definitions for each process
		// id.
		debugger.initialize("BX");
		debugger.listProcessTemplates();
		debugger.setNodeDefinitions(ORDER, nodes(ORDER_NODES));
		debugger.setNodeDefinitions(SHIP, nodes("pack,Pack,Task,,false,false", "send,Send,Task,,false,false"));
		return this;
	}

	/** Rows of "activityId,name,activityType,parentActivityId,canStepInto,canStepOut". */
	static TabularData nodes(String... rows) throws Exception {
		String[] items = { "activityId", "name", "activityType", "parentActivityId", "canStepInto", "canStepOut" };
		CompositeType rowType = new CompositeType("node", "node", items, items, new OpenType<?>[] { SimpleType.STRING,
				SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.BOOLEAN, SimpleType.BOOLEAN });
		// Indexed by activityId, so two rows with the same activityId make TabularDataSupport.put
		// throw.
		TabularData table = new TabularDataSupport(new TabularType("nodes", "nodes", rowType, new String[] { "activityId" }));
		for (String row : rows) {
			// The -1 limit keeps trailing empty fields, so v always has six entries for a
			// well-formed row.
			String[] v = row.split(",", -1);
			// An empty parent becomes the string "__null__"; the step flags are parsed with
			// Boolean.valueOf, so any text other than "true" gives false.
			table.put(new CompositeDataSupport(rowType, items, new Object[] { v[0], v[1], v[2],
					v[3].isEmpty() ? "__null__" : v[3], Boolean.valueOf(v[4]), Boolean.valueOf(v[5]) }));
		}
		return table;
	}

	/** Starts OrderProcess as a client does and answers its instance id. */
	String startOrder() throws Exception {
		// Arguments after the process id name the service, the operation and the input values.
		debugger.createProcessInstance(ORDER, "OrderService", "order", new String[] { "Bob" });
		// Waits for the lifecycle row with state "started" and name "OrderProcess" and returns its
		// processInstanceId.
		return (String) await(Debugger.LIFE_CYCLE_NOTIFICATION, "state", "started", "name", "OrderProcess").get("processInstanceId");
	}

	/** The row of the next notification of the type whose items have the values (pairs); fails after 10 s. */
	CompositeData await(String type, String... itemValues) throws InterruptedException {
		// One 10 s deadline covers the whole wait, not each poll.
		long end = System.currentTimeMillis() + 10000;
		// Each poll waits only for the time left; once it runs out, poll returns null and the loop
		// ends. Every notification taken here leaves the queue even if it does not match, though
		// it stays in history.
		for (Notification n; (n = notifications.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
			// A notification of another type gives an empty list, so it is skipped.
			for (Object row : n.getType().equals(type) ? ((TabularData) n.getUserData()).values() : List.of()) {
				boolean matches = true;
				// Reads itemValues as name/value pairs: ("state","started") checks that
				// row.get("state") equals "started". An odd count throws on the last name. The
				// expected value's equals is called, so a missing item never matches.
				for (int i = 0; i < itemValues.length; i += 2) {
					matches &= itemValues[i + 1].equals(((CompositeData) row).get(itemValues[i]));
				}
				if (matches) {
					return (CompositeData) row;
				}
			}
		}
		// fail throws AssertionError; the return after it only satisfies the compiler.
		fail("no " + type + " notification with " + String.join(" ", itemValues));
		return null;
	}

	/** Deploys the sample processes again, as a redeployment of the same module. */
	void redeploy() throws Exception {
		// Deploys the same resource as the constructor.
		system.deploy(DebugSession.class.getResourceAsStream("/sample-processes.xml"));
	}

	/** The rows of every notification of the type so far whose item has the value. */
	List<CompositeData> seen(String type, String item, String value) {
		// Reads history without touching the queue, so it also sees notifications that await
		// already consumed.
		List<CompositeData> result = new ArrayList<CompositeData>();
		for (Notification n : history) {
			for (Object row : n.getType().equals(type) ? ((TabularData) n.getUserData()).values() : List.of()) {
				if (value.equals(((CompositeData) row).get(item))) {
					result.add((CompositeData) row);
				}
			}
		}
		return result;
	}

	/** The rows of a table by the value of one item. */
	static Map<String, CompositeData> rows(TabularData table, String item) {
		// Keyed by the item's value; if two rows share a value, the later one replaces the
		// earlier.
		Map<String, CompositeData> rows = new HashMap<String, CompositeData>();
		for (Object row : table.values()) {
			rows.put((String) ((CompositeData) row).get(item), (CompositeData) row);
		}
		return rows;
	}

	/**
	 * The port is given as a String under "debugger.jmx.port".
	 */
	public Map<String, Object> getTransportInfo() {
		Map<String, Object> info = new HashMap<String, Object>();
		info.put("debugger.jmx.port", String.valueOf(port));
		return info;
	}

	public void clientConnected() {
		contextEvents.add("connected");
	}

	/**
	 * Records the failure with the exception's message so tests can check contextEvents.
	 */
	public void connectionFailed(JMException e) {
		contextEvents.add("failed: " + e.getMessage());
	}
}
