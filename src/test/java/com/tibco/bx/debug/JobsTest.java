/*
 * Drives every debugger job the way a client would, against a DebugSession built afresh in each
 * test, so no state is shared between tests. DebugSession(false) is used for most tests and
 * DebugSession(true) for the BW-mode one. Most tests call open() and then talk to s.debugger
 * directly; the first test goes over JMXMP instead. A typical test sets breakpoints first, starts
 * an order instance, then waits with await for a notification whose items match the given
 * name/value pairs. It resumes whatever stopped so the instance can reach completed. Because
 * notifications arrive asynchronously, assertions that something did not happen (seen returning
 * nothing) are made only after the instance's completed event has been awaited.
 */
package com.tibco.bx.debug;

import static com.tibco.bx.debug.DebugSession.ORDER;
import static com.tibco.bx.debug.DebugSession.SHIP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.bx.debug.api.MismatchedModelException;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.openmbean.CompositeData;

import org.junit.Test;

/**
 * One test for each job of the debugger, made as a client makes it, on the MBean.
 */
public class JobsTest {

	/**
	 * Short aliases for the notification types that await and seen take as their first argument.
	 */
	private static final String ACTIVITY = Debugger.ACTIVITY_NOTIFICATION;
	private static final String BREAK = Debugger.BREAKPOINT_NOTIFICATION;
	private static final String LIFE = Debugger.LIFE_CYCLE_NOTIFICATION;

	@Test
	public void startServesClientsOverJmxmpAndReportsATakenPort() throws Exception {
		DebugSession s = new DebugSession(false);
		assertTrue(s.server.isRegistered(s.name));
		// The URL targets the port this session chose, so clients reach its own connector server.
		JMXServiceURL url = new JMXServiceURL("service:jmx:jmxmp://localhost:" + s.port);
		try (JMXConnector first = JMXConnectorFactory.connect(url)) {
			MBeanServerConnection connection = first.getMBeanServerConnection();
			// A fresh session accepts the model type "other" and answers "0"; the operation is
			// invoked by name, so the signature array must match initialize(String).
			assertEquals("0", connection.invoke(s.name, "initialize", new Object[] { "other" },
					new String[] { String.class.getName() }));
			// After ClientReady is set true, a second client's connection must produce exactly one
			// context event, "connected"; the loop polls up to 100 × 50 ms, about 5 seconds,
			// because the event is recorded on another thread.
			connection.setAttribute(s.name, new Attribute("ClientReady", true));
			try (JMXConnector second = JMXConnectorFactory.connect(url)) {
				for (int i = 0; i < 100 && s.contextEvents.isEmpty(); i++) {
					Thread.sleep(50);
				}
				assertEquals(List.of("connected"), s.contextEvents);
			}
		}
		// ServerSocket(0) binds a free port and holds it for the whole block, so the session asked
		// to use that port must fail; its first context event then starts with "failed: ".
		try (ServerSocket taken = new ServerSocket(0)) {
			DebugSession failed = new DebugSession(false, taken.getLocalPort());
			assertTrue(failed.contextEvents.get(0).startsWith("failed: "));
		}
	}

	@Test
	public void sessionIsOpenedForItsModelTypeAndClosed() throws Exception {
		DebugSession s = new DebugSession(false);
		// The first initialize answers "0", but a second one on the same open session, here with
		// "BX", answers something else.
		assertEquals("0", s.debugger.initialize("XPDL"));
		assertNotEquals("0", s.debugger.initialize("BX"));
		// close must also unregister the session's MBean.
		s.debugger.close();
		assertFalse(s.server.isRegistered(s.name));
	}

	@Test
	public void listsTheDeployedProcessTemplates() throws Exception {
		DebugSession s = new DebugSession(false);
		s.debugger.initialize("BX");
		// rows keys the table by each row's name item; the sample deployment holds exactly two
		// templates, ShipProcess belonging to OrderModule as well.
		Map<String, CompositeData> templates = DebugSession.rows(s.debugger.listProcessTemplates(), "name");
		assertEquals(ORDER, templates.get("OrderProcess").get("processId"));
		assertEquals("OrderModule", templates.get("ShipProcess").get("moduleName"));
		assertEquals(2, templates.size());
	}

	@Test
	public void nodeDefinitionsMustMatchTheProcess() throws Exception {
		DebugSession s = new DebugSession(false);
		s.debugger.initialize("BX");
		// Templates are listed first, as a client does, before node definitions are sent for
		// ORDER.
		s.debugger.listProcessTemplates();
		try {
			// Each node row is comma-separated text; one id the process lacks ("nope") rejects the
			// whole call with a MismatchedModelException that names it.
			s.debugger.setNodeDefinitions(ORDER, DebugSession.nodes("receive,Receive,Task,,false,false", "nope,Nope,Task,,false,false"));
			fail();
		} catch (MismatchedModelException e) {
			assertTrue(e.getMessage().contains("nope"));
		}
		s.debugger.setNodeDefinitions(ORDER, DebugSession.nodes("receive,Receive,Task,,false,false"));
		// With only receive defined, a breakpoint on receive is accepted but one on check answers
		// false.
		assertTrue(s.debugger.addBreakpoint(ORDER, "receive", "ENTRY", null, null));
		assertFalse(s.debugger.addBreakpoint(ORDER, "check", "ENTRY", null, null));
		String sample = new String(DebugSession.class.getResourceAsStream("/sample-processes.xml").readAllBytes(), StandardCharsets.UTF_8);
		// Replacing every "1.0.0" in the sample text deploys a second version of the same
		// templates. Node definitions set again for ORDER must still allow a breakpoint on
		// receive.
		s.system.deploy(new ByteArrayInputStream(sample.replace("1.0.0", "2.0.0").getBytes(StandardCharsets.UTF_8)));
		s.debugger.setNodeDefinitions(ORDER, DebugSession.nodes("receive,Receive,Task,,false,false"));
		assertTrue(s.debugger.addBreakpoint(ORDER, "receive", "RETURN", null, null));
	}

	@Test
	public void uploadedBreakpointsApplyWhenTheirTemplateRegisters() throws Exception {
		DebugSession s = new DebugSession(false).open();
		// Uploaded breakpoints take effect only when their template registers. Here that happens
		// on redeploy, and the instance then stops at check on RETURN.
		s.debugger.uploadBreakpoints(List.of(Map.of("processId", ORDER, "location", "check", "breakWhen", "RETURN")));
		s.redeploy();
		s.startOrder();
		assertEquals("RETURN", s.await(BREAK, "activityId", "check").get("breakWhen"));
	}

	@Test
	public void aBreakpointStopsWhenItsConditionIsTrue() throws Exception {
		DebugSession s = new DebugSession(false).open();
		// startOrder's customer is Bob, so only the receive condition holds; the check breakpoint
		// with 'Ann' must never fire.
		s.debugger.addBreakpoint(ORDER, "receive", "ENTRY", "customer == 'Bob'", "JSCRIPT");
		s.debugger.addBreakpoint(ORDER, "check", "ENTRY", "customer == 'Ann'", "JSCRIPT");
		String id = s.startOrder();
		CompositeData hit = s.await(BREAK, "activityId", "receive");
		assertEquals(id, hit.get("processInstanceId"));
		assertEquals("customer == 'Bob'", hit.get("breakpointExpression"));
		s.debugger.resume(id);
		// Waiting for completed before calling seen makes the empty result meaningful: a check
		// break, had there been one, would already have been delivered.
		s.await(LIFE, "state", "completed", "processInstanceId", id);
		assertEquals(List.of(), s.seen(BREAK, "activityId", "check"));
	}

	@Test
	public void instanceNotificationsFollowItsLife() throws Exception {
		DebugSession s = new DebugSession(false).open();
		// The breakpoint sits in SHIP, so the stop happens in a subprocess instance whose id
		// differs from the order instance id.
		s.debugger.addBreakpoint(SHIP, "pack", "ENTRY", null, null);
		String id = s.startOrder();
		String child = (String) s.await(BREAK, "activityId", "pack").get("processInstanceId");
		// The parent is suspended while the child is still stopped; the child is then resumed so
		// the parent can reach and report suspended.
		s.debugger.suspend(id);
		s.debugger.resume(child);
		s.await(LIFE, "state", "suspended", "processInstanceId", id);
		s.debugger.resume(id);
		s.await(LIFE, "state", "resumed", "processInstanceId", id);
		s.await(LIFE, "state", "completed", "processInstanceId", id);
		// A one-task module whose task raises a fault. The instance started from it without
		// arguments must end with a failed life-cycle event carrying its own id.
		s.system.deploy(new ByteArrayInputStream(("<modules><module name='M' version='1' app='A' appVersion='1'>"
				+ "<process id='F_id' name='Failing'><task id='t' name='T'><fault><F xmlns='urn:f'/></fault></task>"
				+ "</process></module></modules>").getBytes(StandardCharsets.UTF_8)));
		String failing = s.debugger.createDirectSubprocess("F_id", null);
		assertEquals(failing, s.await(LIFE, "state", "failed").get("processInstanceId"));
	}

	@Test
	public void activitiesAndTakenLinksAreNotified() throws Exception {
		DebugSession s = new DebugSession(false).open();
		String id = s.startOrder();
		// await is called twice for receive, and the second call must yield status 2 where the
		// first gave 1. This passes only if each await returns a later notification than the one
		// before.
		CompositeData created = s.await(ACTIVITY, "activityId", "receive");
		assertEquals(1, created.get("status"));
		assertEquals(2, s.await(ACTIVITY, "activityId", "receive").get("status"));
		// The link l1 runs from task Receive to Check Scope and names the order instance.
		CompositeData link = s.await(Debugger.LINK_NOTIFICATION, "linkId", "l1");
		assertEquals("Receive", link.get("fromTask"));
		assertEquals("Check Scope", link.get("toTask"));
		assertEquals(id, link.get("processInstanceId"));
	}

	@Test
	public void aRegisteredTemplateIsNotified() throws Exception {
		DebugSession s = new DebugSession(false).open();
		s.redeploy();
		CompositeData template = s.await(Debugger.TEMPLATE_NOTIFICATION, "name", "ShipProcess");
		assertEquals(SHIP, template.get("processId"));
		// Redeploying registers ShipProcess again, reported with status 1.
		assertEquals(1, template.get("status"));
	}

	@Test
	public void allInstancesAreSuspendedResumedAndTerminated() throws Exception {
		DebugSession s = new DebugSession(false).open();
		s.debugger.addBreakpoint(SHIP, "pack", "ENTRY", null, null);
		String id = s.startOrder();
		String child = (String) s.await(BREAK, "activityId", "pack").get("processInstanceId");
		// suspendAll comes while the child is stopped at pack; the child is resumed so that a
		// suspended event can be delivered.
		s.debugger.suspendAll();
		s.debugger.resume(child);
		s.await(LIFE, "state", "suspended");
		s.debugger.resumeAll();
		s.await(LIFE, "state", "completed", "processInstanceId", id);
		String second = s.startOrder();
		s.await(BREAK, "activityId", "pack");
		// With the second order stopped inside its subprocess, terminateAll is expected to give
		// two cancelled events, one per instance, so both are awaited.
		s.debugger.terminateAll();
		s.await(LIFE, "state", "cancelled");
		s.await(LIFE, "state", "cancelled");
		// Removing all breakpoints keeps pack from stopping the third order, which therefore stops
		// only at receive before it is terminated alone.
		s.debugger.removeAllBreakpoints();
		s.debugger.addBreakpoint(ORDER, "receive", "ENTRY", null, null);
		String third = s.startOrder();
		s.await(BREAK, "processInstanceId", third);
		s.debugger.terminate(third);
		s.await(LIFE, "state", "cancelled", "processInstanceId", third);
		// Exactly two life-cycle notifications must name the second instance.
		assertEquals(2, s.seen(LIFE, "processInstanceId", second).size());
	}

	@Test
	public void steppingRunsToActivitiesAndIntoAndOutOfScopesAndSubProcesses() throws Exception {
		DebugSession s = new DebugSession(false).open();
		s.debugger.addBreakpoint(ORDER, "receive", "ENTRY", null, null);
		s.debugger.addBreakpoint(ORDER, "ship", "ENTRY", null, null);
		String id = s.startOrder();
		s.await(BREAK, "activityId", "receive");
		// runToActivity stops at check with no breakpoint there. check lies inside scope1, so
		// canStepOut holds and stepOut stops on scope1's RETURN.
		s.debugger.runToActivity(id, "check", "ENTRY");
		s.await(BREAK, "activityId", "check");
		assertTrue(s.debugger.canStepOut(id));
		s.debugger.stepOut(id);
		assertEquals("RETURN", s.await(BREAK, "activityId", "scope1").get("breakWhen"));
		s.debugger.resume(id);
		s.await(BREAK, "activityId", "ship");
		assertTrue(s.debugger.canStepInto(id));
		// From the ship breakpoint, stepInto enters the subprocess and stops at its first
		// activity, pack, in a new instance.
		assertTrue(s.debugger.stepInto(id));
		CompositeData inChild = s.await(BREAK, "activityId", "pack");
		String child = (String) inChild.get("processInstanceId");
		assertNotEquals(id, child);
		// stepOut from the child instance goes back to the parent, which stops on ship's RETURN.
		s.debugger.stepOut(child);
		CompositeData back = s.await(BREAK, "activityId", "ship");
		assertEquals("RETURN", back.get("breakWhen"));
		s.debugger.resume(id);
		s.await(LIFE, "state", "completed");
	}

	@Test
	public void variablesAreListedAndSet() throws Exception {
		DebugSession s = new DebugSession(false).open();
		s.debugger.addBreakpoint(ORDER, "receive", "ENTRY", null, null);
		s.debugger.addBreakpoint(ORDER, "check", "RETURN", null, null);
		String id = s.startOrder();
		s.await(BREAK, "activityId", "receive");
		assertTrue(s.debugger.setVariable(id, "customer", "Zed"));
		// Values are set as text: "[x, y+z]" is read back unchanged, while "[]" is listed as the
		// "__null__" marker.
		assertTrue(s.debugger.setVariable(id, "items", "[x, y+z]"));
		Map<String, CompositeData> variables = DebugSession.rows(s.debugger.listVariables(id), "name");
		assertEquals("[x, y+z]", variables.get("items").get("value"));
		assertTrue(s.debugger.setVariable(id, "items", "[]"));
		assertEquals("__null__", DebugSession.rows(s.debugger.listVariables(id), "name").get("items").get("value"));
		// This reuses the listing taken before "[]" was set; a process variable's parent instance
		// is the process instance itself.
		assertEquals(id, variables.get("customer").get("parentInstanceId"));
		s.debugger.resume(id);
		// At check's RETURN, variables are listed for check's activity instance. Its status shows
		// the customer name Zed that was set at receive.
		String check = (String) s.await(BREAK, "activityId", "check").get("instanceId");
		variables = DebugSession.rows(s.debugger.listVariables(check), "name");
		assertEquals("yes", variables.get("checked").get("value"));
		assertEquals("received for Zed", variables.get("status").get("value"));
	}

	@Test
	public void activitiesOfAnInstanceAndOfAScopeAreListed() throws Exception {
		DebugSession s = new DebugSession(false).open();
		s.debugger.addBreakpoint(ORDER, "check", "ENTRY", null, null);
		String id = s.startOrder();
		String check = (String) s.await(BREAK, "activityId", "check").get("instanceId");
		Map<String, CompositeData> activities = DebugSession.rows(s.debugger.listActivities(id), "activityId");
		// Listing by process instance gives every activity with its state; check's parent instance
		// is scope1's instance.
		assertEquals("COMPLETED", activities.get("receive").get("state"));
		assertEquals("RUNNING", activities.get("scope1").get("state"));
		String scope = (String) activities.get("scope1").get("instanceId");
		assertEquals(scope, activities.get("check").get("parentInstanceId"));
		// Listing by a scope's instance id gives only the activities inside it, here just check.
		assertEquals(List.of(check), List.copyOf(DebugSession.rows(s.debugger.listActivities(scope), "instanceId").keySet()));
	}

	@Test
	public void aTestPointEmulatesTheActivity() throws Exception {
		DebugSession s = new DebugSession(false).open();
		s.debugger.addBreakpoint(ORDER, "check", "ENTRY", null, null);
		// The testpoint's JSCRIPT result stands in for what receive does, so status becomes
		// "emulated for Bob" instead of "received for Bob".
		assertTrue(s.debugger.addTestpoint(ORDER, "receive", "'emulated for ' + customer", "JSCRIPT"));
		assertEquals("emulated for Bob", statusAtCheck(s));
		assertTrue(s.debugger.removeTestpoint(ORDER, "receive"));
		assertEquals("received for Bob", statusAtCheck(s));
		s.debugger.addTestpoint(ORDER, "receive", "'again'", "JSCRIPT");
		// removeAllTestpoints drops the one added just before it, so receive runs for real again.
		assertTrue(s.debugger.removeAllTestpoints());
		assertEquals("received for Bob", statusAtCheck(s));
	}

	/**
	 * Starts an order and returns status at the first break. The callers' only breakpoint is check
	 * ENTRY, so that break is at check. The method resumes afterwards so the instance does not
	 * stay stopped.
	 */
	private static Object statusAtCheck(DebugSession s) throws Exception {
		String id = s.startOrder();
		s.await(BREAK, "processInstanceId", id);
		Object status = DebugSession.rows(s.debugger.listVariables(id), "name").get("status").get("value");
		s.debugger.resume(id);
		return status;
	}

	@Test
	public void assertionsAreReportedWhileTesting() throws Exception {
		DebugSession s = new DebugSession(false).open();
		// The tester flag is switched on before any assertion is added, because reports are kept
		// only while it is on.
		s.debugger.addTesterFlag(true);
		assertTrue(s.debugger.getTesterFlag());
		// The uploaded assertion row spells its key "processid", unlike the processId key in
		// uploadBreakpoints. It applies once the template is redeployed.
		s.debugger.uploadAssertions(List.of(Map.of("processid", ORDER, "location", "receive", "lang", "XSLT20",
				"expression", "$status = 'nope'")));
		s.redeploy();
		assertTrue(s.debugger.addAssertion(ORDER, "check", "$checked = 'yes'", "XSLT10"));
		s.startOrder();
		s.await(LIFE, "state", "completed");
		// Reports are keyed by assertion name: Check's $checked = 'yes' passes, while Receive's
		// $status = 'nope' fails.
		Map<String, CompositeData> reports = DebugSession.rows(s.debugger.listReports(), "assertionName");
		assertEquals("passed", reports.get("Check").get("assertionStatus"));
		assertEquals("failed", reports.get("Receive").get("assertionStatus"));
		assertTrue(s.debugger.removeAssertion(ORDER, "check"));
		// Removing all assertions also empties the reports, and a later run adds none.
		assertTrue(s.debugger.removeAllAssertions());
		assertTrue(s.debugger.listReports().isEmpty());
		s.startOrder();
		s.await(LIFE, "state", "completed");
		assertTrue(s.debugger.listReports().isEmpty());
	}

	@Test
	public void instancesAreStartedByTheClient() throws Exception {
		DebugSession s = new DebugSession(false).open();
		// Starting through the service operation with the argument Bob answers "success", and the
		// started event names ORDER.
		assertEquals("success", s.debugger.createProcessInstance(ORDER, "OrderService", "order", new String[] { "Bob" }));
		assertEquals(ORDER, s.await(LIFE, "state", "started").get("processId"));
		// A direct subprocess start returns the new instance id; with the argument "ups", its
		// carrier variable ends as "packed by ups".
		String ship = s.debugger.createDirectSubprocess(SHIP, "ups");
		s.await(LIFE, "state", "completed", "processInstanceId", ship);
		assertEquals("packed by ups", DebugSession.rows(s.debugger.listVariables(ship), "name").get("carrier").get("value"));
	}

	@Test
	public void jobDataAndLinksAreKeptInBwMode() throws Exception {
		DebugSession s = new DebugSession(true).open();
		String id = s.startOrder();
		String receive = (String) s.await(ACTIVITY, "activityId", "receive").get("instanceId");
		String ship = (String) s.await(ACTIVITY, "activityId", "ship").get("instanceId");
		s.await(LIFE, "state", "completed");
		// In BW mode, an activity instance's data can still be read after the whole process has
		// completed.
		assertEquals("received for Bob", DebugSession.rows(s.debugger.getProcessInstanceData(receive), "name").get("status").get("value"));
		assertEquals(3, s.debugger.listJobLinks(id).size());
		// receive counts as an external reference and ship does not.
		assertTrue(s.debugger.isExternalReference(receive));
		assertFalse(s.debugger.isExternalReference(ship));
	}
}
