/*
 * Decides, for a debugger stop point reached by a work unit, whether execution should pause and
 * which breakpoint applies, then reports the pause to one registered listener. Both the entry and
 * return callbacks first call selectBreakpoint, which matches candidates to the task's location
 * and evaluates any attached condition. Entry pauses only when the event code and state count as
 * an activity start. Return pauses only when they count as done and the unit has an XPDL id. In BW
 * systems, a task pauses only if it has no predecessor links or one of them is in state 5101.
 */
package com.tibco.bx.debug;

import com.tibco.bx.BxLogger;
import com.tibco.bx.core.BxSystemHelper;
import com.tibco.bx.core.behaviors.BxAttributes;
import com.tibco.bx.core.behaviors.BxExpressionHelper;
import com.tibco.bx.debug.api.ConditionLanguage;
import com.tibco.bx.monitor.ActivityMonitorCallback;
import com.tibco.pvm.api.PmLink;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.event.PmModelEvent;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.util.debug.PmDebuggerKernel;
import com.tibco.pvm.util.debug.breakpoint.PmBreakpoint;
import com.tibco.pvm.util.debug.breakpoint.PmStopPoint;
import com.tibco.pvm.util.debug.breakpoint.PmStopPointCallback;

import java.util.List;

class BreakpointCallback implements PmStopPointCallback<PmModelEvent> {

	private PmContext context;
	private PmDebuggerKernel kernel;

	/**
	 * Holds a single listener, so a later addListener call replaces the earlier one. onBreak is
	 * invoked on this field directly, so it is expected to be set before any break is reported.
	 */
	private BreakpointListener listener;

	private BxLogger LOG;

	public BreakpointCallback(PmContext context, PmDebuggerKernel kernel) {
		this.context = context;
		this.kernel = kernel;
		LOG = BxSystemHelper.getSystem(context).getLoggerFactory().getLogger(BreakpointCallback.class);
	}

	public void addListener(BreakpointListener listener) {
		this.listener = listener;
	}

	/**
	 * Returns the first candidate, in list order, that matches. It returns null for links, for
	 * non-task units, or when no candidate matches.
	 */
	protected PmBreakpoint selectBreakpoint(List<PmBreakpoint> candidates, PmWorkUnit target) {
		PmBreakpoint found = null;
		// links never match a breakpoint; only tasks are considered
		if (!(target instanceof PmLink) && target instanceof PmTask) {
			BreakpointConditions conditions = null;
			String location = null;
			// The root task is located by its process name, so it matches breakpoints whose
			// location is the process name. Other tasks use their EMF id.
			if (target.getName(getContext()).equals("Root Task")) {
				location = ((PmTask) target).getProcess(getContext()).getName(getContext());
			} else {
				location = (String) BxAttributes.EMF_ID.getValue(context, target);
			}

			if (LOG.isDebugEnabled()) {
				LOG.debug("target = " + target.getId() + " " + target.getId().getURI(context));
			}
			for (PmBreakpoint candidate : candidates) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("candid = " + candidate.getWorkUnitId() + " " + candidate.getWorkUnitId().getURI(context));
				}
				CoreDebugger.BreakpointInfo info = (CoreDebugger.BreakpointInfo) candidate.getAdditionalInfo();
				if (info != null && location != null) {
					// For example, if location is "A" and info.location is "B", this candidate is
					// skipped and the next one is checked.
					if (!location.equals(info.location)) {
						continue;
					}
					conditions = info.conditions;
					if (conditions == null) {
						found = candidate;
						break;
					} else {
						// The language flag is true only for JSCRIPT conditions. The result is
						// cast to Boolean and unboxed by the check below.
						Boolean isOk = (Boolean) BxExpressionHelper
								.evaluate(context, target, conditions.getExpression(), ConditionLanguage.JSCRIPT == conditions.getLanguage());
						if (!isOk) {
							continue;
						}
						found = candidate;
						break;
					}
				} else {
					// When the candidate has no info or the location is null, any non-permanent
					// candidate matches, and permanent ones are skipped.
					if (candidate.getStopType() == PmBreakpoint.StopType.PERMANENT) {
						continue;
					}
					found = candidate;
					break;
				}
			}
		}
		return found;
	}

	//////////////////////////////////////
	// Implementations of the PmStopPointCallback interface
	//////////////////////////////////////

	public boolean onStopPointEntry(PmStopPoint stopPoint) {
		boolean stopAtBreakpoint = false;
		PmWorkUnit workunit = stopPoint.getWorkUnit();
		// Selection runs first, so the BW check below only runs once a breakpoint has matched.
		PmBreakpoint breakpoint = selectBreakpoint(stopPoint.getBreakpoints(), workunit);
		if (breakpoint != null) {
			int eventCode = stopPoint.getEvent().getEventCode();
			short state = workunit.getState(getContext());
			// // [Workaround] in the case of BW's, only stop on eventEntry if task is ready to execute
			if ((workunit instanceof PmTask) && BxSystemHelper.getSystem(context).isBW() && !isStopAtBreakpoint((PmTask) workunit))
				return false;

			if (ActivityMonitorCallback.isActivityStarted(eventCode, state)) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("++breakAtEventEntry() called for " + workunit.getName(getContext()));
				}
				// The cast holds because selectBreakpoint returns non-null only for PmTask units.
				listener.onBreak((PmTask) workunit, breakpoint, "com.tibco.bx.eventEntry");
				stopAtBreakpoint = true;
			}
		}
		return stopAtBreakpoint;
	}

	public boolean onStopPointReturn(PmStopPoint stopPoint) {
		boolean stopAtBreakpoint = false;
		PmWorkUnit workunit = stopPoint.getWorkUnit();
		// Unlike entry, the BW check below runs even when no breakpoint matched, but the method
		// still returns false in that case.
		PmBreakpoint breakpoint = selectBreakpoint(stopPoint.getBreakpoints(), workunit);
		int eventCode = stopPoint.getEvent().getEventCode();
		short state = workunit.getState(getContext());
		// // [Workaround] in the case of BW's, only stop on eventExit if task is ready to execute
		if ((workunit instanceof PmTask) && BxSystemHelper.getSystem(context).isBW() && !isStopAtBreakpoint((PmTask) workunit))
			return false;

		if (breakpoint != null && ActivityMonitorCallback.isActivityDone(eventCode, state)) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("breakAtEventReturn() called for " + workunit.getName(getContext()));
			}
			/**
			 * [Workaround] in the case of process-level, its XPDL_ID == null.
			 */
			if (BxAttributes.XPDL_ID.getValue(context, workunit) != null) {
				listener.onBreak((PmTask) workunit, breakpoint, "com.tibco.bx.eventExit");
				stopAtBreakpoint = true;
			}
		}
		return stopAtBreakpoint;
	}

	/**
	 * No per-stop-point state is kept, so there is nothing to release.
	 */
	public void onStopPointRelease(PmStopPoint stopPoint) {
	}

	private PmContext getContext() {
		return context;
	}

	/**
	 * For example, a task whose links are in states 5100 and 5101 returns true, while one with no
	 * link in 5101 returns false.
	 */
	private boolean isStopAtBreakpoint(PmTask task) {
		boolean willStop = false;
		List<PmLink> links = task.getPredecessorLinks(context);
		// // top task without any predecessor 
		if (links.size() == 0)
			return true;
		// // stop if any incoming link is in state 5101
		for (PmLink link : links) {
			if (link.getState(context) == 5101) {
				willStop = true;
				break;
			}
		}
		return willStop;
	}

}
