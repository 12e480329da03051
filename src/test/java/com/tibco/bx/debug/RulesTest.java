/*
 * Exercises the branches under the debugger jobs through a DebugSession, plus JmxDataClosure
 * directly. Covered are breakpoint kinds and enabling, XPath conditions, stepOver, BW faults, node
 * uploads, the tester flag and the open-data tables. The session tests follow the same order as
 * JobsTest: set breakpoints, start an order, await the matching notification, then resume. Where a
 * test asserts that no break happened, it first awaits the instance's completed event. The last
 * test builds model objects by hand to check how missing values and duplicate keys are handled in
 * the tables.
 */
package com.tibco.bx.debug;

import static com.tibco.bx.debug.DebugSession.ORDER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.tibco.bx.BxLogger;
import com.tibco.bx.debug.model.common.ProcessInstance;
import com.tibco.bx.debug.model.common.ProcessTemplate;
import com.tibco.bx.debug.model.common.ProcessVariable;
import com.tibco.bx.debug.model.common.ProcessVisibleNode;

import java.util.Arrays;
import java.util.List;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.KeyAlreadyExistsException;

import org.junit.Test;

/**
 * The rules, branches and error paths under the jobs: template keys, breakpoint kinds, removal and
 * enabling, XPath conditions, stepOver, BW faults, node uploads, the tester flag and the tables.
 */
public class RulesTest {

	private static final String BREAK = Debugger.BREAKPOINT_NOTIFICATION;
	private static final String LIFE = Debugger.LIFE_CYCLE_NOTIFICATION;
	/**
	 * Node rows for every node of ORDER, used to upload the full set or a filtered one.
	 */
	private static final String[] ORDER_NODES = DebugSession.ORDER_NODES;

	@Test
	public void breakpointKindsStopWhereTheySayAndRemovalEndsThem() throws Exception {
		DebugSession s = new DebugSession(false).open();
		// BOTH stops twice per pass, first on ENTRY and then on RETURN, so two resumes are needed.
		s.debugger.addBreakpoint(ORDER, "check", "BOTH", null, null);
		String both = s.startOrder();
		assertEquals("ENTRY", s.await(BREAK, "activityId", "check").get("breakWhen"));
		s.debugger.resume(both);
		assertEquals("RETURN", s.await(BREAK, "activityId", "check").get("breakWhen"));
		s.debugger.resume(both);
		assertTrue(s.debugger.removeBreakpoint(ORDER, "check", "BOTH"));
		// Removing a breakpoint that was never added answers false.
		assertFalse(s.debugger.removeBreakpoint(ORDER, "receive", "ENTRY"));
		String passing = s.startOrder();
		s.await(LIFE, "state", "completed", "processInstanceId", passing);
		assertEquals(List.of(), s.seen(BREAK, "processInstanceId", passing));
		s.debugger.addBreakpoint(ORDER, "check", "RETURN", null, null);
		String ret = s.startOrder();
		assertEquals("RETURN", s.await(BREAK, "processInstanceId", ret).get("breakWhen"));
		s.debugger.resume(ret);
		s.await(LIFE, "state", "completed", "processInstanceId", ret);
		// A RETURN-only breakpoint gives exactly one break per instance.
		assertEquals(1, s.seen(BREAK, "processInstanceId", ret).size());
	}

	@Test
	public void xpathConditionsDecideAndDisabledBreakpointsPass() throws Exception {
		DebugSession s = new DebugSession(false).open();
		// XSLT10 conditions read variables as $name. The customer is Bob, so the first break of
		// the instance is at check, not receive.
		s.debugger.addBreakpoint(ORDER, "receive", "ENTRY", "$customer = 'Ann'", "XSLT10");
		s.debugger.addBreakpoint(ORDER, "check", "ENTRY", "$customer = 'Bob'", "XSLT10");
		String first = s.startOrder();
		assertEquals("check", s.await(BREAK, "processInstanceId", first).get("activityId"));
		s.debugger.resume(first);
		s.debugger.setBreakpointEnable(ORDER, "check", "ENTRY", false);
		s.debugger.addBreakpoint(ORDER, "receive", "RETURN", null, null);
		// A breakpoint can be added already disabled; neither disabled one stops the next
		// instance.
		s.debugger.setBreakpointEnable(ORDER, "receive", "RETURN", false);
		String passing = s.startOrder();
		s.await(LIFE, "state", "completed", "processInstanceId", passing);
		assertEquals(List.of(), s.seen(BREAK, "processInstanceId", passing));
		s.debugger.setBreakpointEnable(ORDER, "check", "ENTRY", true);
		String last = s.startOrder();
		assertEquals("check", s.await(BREAK, "processInstanceId", last).get("activityId"));
		s.debugger.resume(last);
	}

	@Test
	public void stepOverGoesFromEntryToReturnAndFromReturnToTheNextActivity() throws Exception {
		DebugSession s = new DebugSession(false).open();
		s.debugger.addBreakpoint(ORDER, "check", "ENTRY", null, null);
		String id = s.startOrder();
		s.await(BREAK, "activityId", "check");
		// stepOver from an ENTRY stop goes to the RETURN of the same activity; from a RETURN it
		// goes to the ENTRY of the next activity, validate.
		s.debugger.stepOver(id);
		CompositeData ret = s.await(BREAK, "processInstanceId", id);
		assertEquals("check RETURN", ret.get("activityId") + " " + ret.get("breakWhen"));
		s.debugger.stepOver(id);
		CompositeData next = s.await(BREAK, "processInstanceId", id);
		assertEquals("validate ENTRY", next.get("activityId") + " " + next.get("breakWhen"));
		s.debugger.resume(id);
	}

	@Test
	public void aFaultIsListedAsAVariableInBwMode() throws Exception {
		DebugSession s = new DebugSession(true).open();
		s.debugger.addBreakpoint(ORDER, "recover", "ENTRY", null, null);
		String id = s.startOrder();
		// validate's instance id is taken from its activity notification, because the fault is
		// listed under that activity instance.
		String validate = (String) s.await(Debugger.ACTIVITY_NOTIFICATION, "activityId", "validate").get("instanceId");
		s.await(BREAK, "activityId", "recover");
		CompositeData fault = DebugSession.rows(s.debugger.listVariables(validate), "name").get("InvalidOrder");
		assertNotNull(fault);
		// The fault shows up as a variable named InvalidOrder whose value contains its message;
		// the value is also the failure text.
		assertTrue((String) fault.get("value"), ((String) fault.get("value")).contains("total too small"));
		s.debugger.resume(id);
	}

	@Test
	public void uploadedNodeDefinitionsMoveTheBreakpoints() throws Exception {
		DebugSession s = new DebugSession(false).open();
		s.debugger.addBreakpoint(ORDER, "check", "ENTRY", null, null);
		// The upload names the template by process, app, app version, module and module version.
		// With the full node set, the check breakpoint still fires.
		s.debugger.uploadNodeDefinitions("OrderProcess", "OrderApp", "1.0", "OrderModule", "1.0.0", DebugSession.nodes(ORDER_NODES));
		String kept = s.startOrder();
		assertEquals("check", s.await(BREAK, "processInstanceId", kept).get("activityId"));
		s.debugger.resume(kept);
		s.debugger.uploadNodeDefinitions("OrderProcess", "OrderApp", "1.0", "OrderModule", "1.0.0",
				DebugSession.nodes(Arrays.stream(ORDER_NODES).filter(r -> !r.startsWith("check,")).toArray(String[]::new)));
		String passing = s.startOrder();
		s.await(LIFE, "state", "completed", "processInstanceId", passing);
		assertEquals(List.of(), s.seen(BREAK, "processInstanceId", passing));
	}

	@Test
	public void reportsAreKeptOnlyWhileTheTesterFlagIsOnAndClearedWhenItIsSet() throws Exception {
		DebugSession s = new DebugSession(false).open();
		s.debugger.addTesterFlag(false);
		assertTrue(s.debugger.addAssertion(ORDER, "check", "$checked = 'yes'", "XSLT10"));
		// With the flag off, a passing assertion leaves no report; turning it on gives one report
		// per run, and turning it off clears them.
		s.await(LIFE, "state", "completed", "processInstanceId", s.startOrder());
		assertTrue(s.debugger.listReports().isEmpty());
		s.debugger.addTesterFlag(true);
		s.await(LIFE, "state", "completed", "processInstanceId", s.startOrder());
		assertEquals(1, s.debugger.listReports().size());
		s.debugger.addTesterFlag(false);
		assertTrue(s.debugger.listReports().isEmpty());
	}

	@Test
	public void tablesMarkMissingValuesAndRejectDuplicateKeys() throws Exception {
		JmxDataClosure closure = new JmxDataClosure(new BxLogger("test"));
		ProcessTemplate template = new ProcessTemplate("P_id", "P", "A", "1", "M", "1");
		ProcessInstance root = new ProcessInstance("i1", template, "started", null, null);
		// A root instance has no parent, so both parent items hold "__null__" and starter is true.
		CompositeData starter = only(closure.createLifeCycleNotificationData(root, "started", null).values());
		assertEquals(List.of("__null__", "__null__", true),
				List.of(starter.get("parentActivityId"), starter.get("parentInstanceId"), starter.get("starter")));
		ProcessInstance sub = new ProcessInstance("i2", template, "started", root, "ship");
		// A subprocess started from ship in i1 carries those as its parent items, and starter is
		// false.
		CompositeData child = only(closure.createLifeCycleNotificationData(sub, "started", "ship").values());
		assertEquals(List.of("ship", "i1", false), List.of(child.get("parentActivityId"), child.get("parentInstanceId"), child.get("starter")));
		assertEquals("__null__", only(closure.createVariableData(List.of(new ProcessVariable("v", "v", root))).values()).get("value"));
		ProcessVisibleNode node = new ProcessVisibleNode(root, null, "a1", "A", "Task", "RUNNING", root);
		// A node built with a null second argument reports its activityId as "__null__".
		assertEquals("__null__", only(closure.createActivityNotificationData(node, 1).values()).get("activityId"));
		try {
			// The two templates share name P and module M version 1, differing only in id, app and
			// app version. The table's index is therefore built from shared items, so adding the
			// second row throws KeyAlreadyExistsException.
			closure.createProcessTemplateData(List.of(template, new ProcessTemplate("Q_id", "P", "B", "2", "M", "1")));
			fail();
		} catch (KeyAlreadyExistsException expected) {
		}
	}

	/**
	 * Asserts that the table holds exactly one row and returns it as CompositeData.
	 */
	private static CompositeData only(java.util.Collection<?> rows) {
		assertEquals(1, rows.size());
		return (CompositeData) rows.iterator().next();
	}
}
