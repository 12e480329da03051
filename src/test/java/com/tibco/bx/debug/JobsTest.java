package com.tibco.bx.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import javax.management.openmbean.CompositeData;

import org.junit.Test;

/**
 * One test for each job of the debugger, made as a client makes it, on the MBean.
 */
public class JobsTest {

	@Test
	public void breakpointStopsAnInstanceAndItRunsToCompletion() throws Exception {
		DebugSession s = new DebugSession(false).open();
		assertTrue(s.debugger.addBreakpoint(DebugSession.ORDER, "check", "ENTRY", null, null));
		String id = s.startOrder();
		CompositeData hit = s.await(Debugger.BREAKPOINT_NOTIFICATION, "activityId", "check");
		assertEquals("ENTRY", hit.get("breakWhen"));
		Map<String, CompositeData> variables = DebugSession.rows(s.debugger.listVariables(id), "name");
		assertEquals("received for Bob", variables.get("status").get("value"));
		s.debugger.stepOver(id);
		s.await(Debugger.BREAKPOINT_NOTIFICATION, "breakWhen", "RETURN");
		s.debugger.resume(id);
		s.await(Debugger.LIFE_CYCLE_NOTIFICATION, "state", "completed");
	}
}
