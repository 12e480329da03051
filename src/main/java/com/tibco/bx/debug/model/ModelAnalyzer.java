/*
 * Keeps the debugger's view of templates, nodes and running instances, and notifies the client of
 * each change. Templates are keyed by their key string. Node and activity definitions are stored
 * per template key once initNodeDefinitions ties them. Threads are keyed by process instance id,
 * and activities by activity instance id. Engine events come in through the fire methods, which
 * create or update threads and activities and then send a notification. Client changes to
 * breakpoints, test points and assertions are recorded on the node definitions. A thread's current
 * activity and break-when mark where it is stopped, and moveOn clears them.
 */
package com.tibco.bx.debug.model;

import com.tibco.bx.debug.api.BreakWhen;
import com.tibco.bx.debug.api.ConditionLanguage;
import com.tibco.bx.debug.api.IDebugger;
import com.tibco.bx.debug.api.IModelAnalyzer;
import com.tibco.bx.debug.api.INotificationSender;
import com.tibco.bx.debug.api.MismatchedModelException;
import com.tibco.bx.debug.model.common.ProcessContainer;
import com.tibco.bx.debug.model.common.ProcessInstance;
import com.tibco.bx.debug.model.common.ProcessLink;
import com.tibco.bx.debug.model.common.ProcessTemplate;
import com.tibco.bx.debug.model.common.ProcessVariable;
import com.tibco.bx.debug.model.common.ProcessVisibleNode;
import com.tibco.bx.debug.model.definition.ActivityDefinition;
import com.tibco.bx.debug.model.definition.NodeDefinition;
import com.tibco.bx.debug.model.instance.Activity;
import com.tibco.bx.debug.model.instance.ProcessThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The debugger's model: templates, the client's node definitions tied to the engine's activity
 * definitions, and the threads and activities of running instances. Every change the client must
 * know of goes out through the sender. Engine threads and client threads call it at once, so the
 * public methods are synchronized.
 */
public class ModelAnalyzer implements IModelAnalyzer {

	/**
	 * This is the instance state written when a breakpoint is hit; canResume and canSuspend
	 * compare against it.
	 */
	private static final String SUSPENDED = "suspended";

	/**
	 * moveOn sets this state when a suspended thread leaves its activity.
	 */
	private static final String RESUMED = "resumed";

	// status of a template notification
	private static final int TEMPLATE_REGISTERED = 1;

	// status of an activity notification
	private static final int ACTIVITY_CREATED = 1;

	private static final int ACTIVITY_ENDED = 2;

	private IDebugger processDebugger;

	// null after close: nothing is sent then
	private INotificationSender sender;

	// all by ProcessTemplate.getKeyString()
	private final Map<String, ProcessTemplate> templates = new LinkedHashMap<String, ProcessTemplate>();

	/**
	 * Holds one node map per template key, each keyed by node index; a template's presence here
	 * means its nodes were initialized.
	 */
	private final Map<String, Map<String, NodeDefinition>> nodeDefinitions = new HashMap<String, Map<String, NodeDefinition>>();

	/**
	 * Holds one list of activity definitions per template key; tie links the nodes to this same
	 * list.
	 */
	private final Map<String, List<ActivityDefinition>> activityDefinitions = new HashMap<String, List<ActivityDefinition>>();

	// by process instance id
	private final Map<String, ProcessThread> threads = new LinkedHashMap<String, ProcessThread>();

	// by activity instance id
	private final Map<String, Activity> activities = new LinkedHashMap<String, Activity>();

	@Override
	public String getModelType() {
		return "BX";
	}

	@Override
	public synchronized void setProcessDebugger(IDebugger processDebugger) {
		this.processDebugger = processDebugger;
	}

	@Override
	public synchronized void setSender(INotificationSender sender) {
		this.sender = sender;
	}

	@Override
	public synchronized void clear() {
		// Templates are kept and only instance state and node data are removed, so afterward
		// isNodeDefinitionsInitialized is false for every template.
		threads.clear();
		activities.clear();
		nodeDefinitions.clear();
		activityDefinitions.clear();
	}

	@Override
	public synchronized void setProcessTemplates(List<ProcessTemplate> templates) {
		// Adds or replaces each template by key; templates already known but missing from the list
		// stay.
		for (ProcessTemplate template : templates) {
			this.templates.put(template.getKeyString(), template);
		}
	}

	/**
	 * @param processId
	 *      a process id
	 */
	@Override
	public synchronized List<ProcessTemplate> getProcessTemplates(String processId) {
		List<ProcessTemplate> result = new ArrayList<ProcessTemplate>();
		for (ProcessTemplate template : templates.values()) {
			// processId must be non-null, since equals is called on it; a template with a null
			// process id never matches.
			if (processId.equals(template.getProcessId())) {
				result.add(template);
			}
		}
		return result;
	}

	@Override
	public synchronized NodeDefinition getNodeDefinition4Breakpoint(ProcessTemplate template,
			String location) {
		return getNodeDefinition(template, location);
	}

	@Override
	public synchronized NodeDefinition getNodeDefinition4Testpoint(ProcessTemplate template,
			String location) {
		return getNodeDefinition(template, location);
	}

	@Override
	public synchronized NodeDefinition getNodeDefinition4Assertion(ProcessTemplate template,
			String location) {
		return getNodeDefinition(template, location);
	}

	private NodeDefinition getNodeDefinition(ProcessTemplate template, String location) {
		Map<String, NodeDefinition> nodeMap = nodeDefinitions.get(template.getKeyString());
		// Null when the template's nodes were never initialized or when no node has that location.
		return nodeMap == null ? null : nodeMap.get(location);
	}

	/**
	 * @param activityKey
	 *      the EMF id of the activity
	 */
	@Override
	public synchronized ActivityDefinition getActivityDefinition(String templateKey,
			String activityKey) {
		List<ActivityDefinition> list = activityDefinitions.get(templateKey);
		if (list != null) {
			for (ActivityDefinition activityDefinition : list) {
				// A linear search over the template's activity definitions, in which the first
				// definition with a matching key wins.
				if (activityKey.equals(activityDefinition.getDefinitionKey())) {
					return activityDefinition;
				}
			}
		}
		return null;
	}

	@Override
	public synchronized boolean isNodeDefinitionsInitialized(ProcessTemplate template) {
		return nodeDefinitions.containsKey(template.getKeyString());
	}

	@Override
	public synchronized void initNodeDefinitions(ProcessTemplate template,
			Map<String, NodeDefinition> nodeMap, List<ActivityDefinition> activityDefinitions)
			throws MismatchedModelException {
		// tie runs first, so a mismatch throws before either map changes and the earlier nodes
		// stay in place.
		tie(nodeMap, activityDefinitions);
		String key = template.getKeyString();
		this.nodeDefinitions.put(key, nodeMap);
		this.activityDefinitions.put(key, activityDefinitions);
	}

	/**
	 * Replaces the nodes of a template whose nodes were initialized; does nothing for any other.
	 * The breakpoints, test points and assertions of the old nodes go to the new nodes with the
	 * same index; in the engine a breakpoint is removed and added again.
	 */
	@Override
	public synchronized void uploadNodeDefinitions(ProcessTemplate template,
			Map<String, NodeDefinition> nodeMap) throws MismatchedModelException {
		String key = template.getKeyString();
		Map<String, NodeDefinition> oldMap = nodeDefinitions.get(key);
		// An uninitialized template has no activity definitions to tie to, so the upload is
		// ignored.
		if (oldMap == null) {
			return;
		}
		List<ActivityDefinition> list = activityDefinitions.get(key);
		// A mismatch throws here and leaves the old nodes and their breakpoints untouched.
		tie(nodeMap, list);
		nodeDefinitions.put(key, nodeMap);

		for (NodeDefinition oldNode : oldMap.values()) {
			// Old and new nodes are paired by index. For example, the old node at index "A" hands
			// its marks to the new node at "A", and marks on an index the new map lacks are
			// dropped.
			NodeDefinition newNode = nodeMap.get(oldNode.getIndex());
			NodeDefinition.Breakpoint breakpoint = oldNode.getBreakpoint();
			if (breakpoint != null) {
				BreakWhen when = breakpoint.getWhen();
				// The old engine breakpoint is removed even when no new node takes it over.
				processDebugger.removeBreakpoint(template, oldNode, when);
				if (newNode != null) {
					processDebugger.addBreakpoint(template, newNode, when,
							breakpoint.getExpression(), breakpoint.getLanguage());
					// A breakpoint that was disabled is disabled again on the new node after being
					// re-added.
					if (!breakpoint.isEnabled()) {
						processDebugger.setBreakpointEnabled(template, newNode, when, false);
					}
					// This is set last, so the node ends up holding the old Breakpoint object and
					// its enabled flag, whatever the debugger calls above stored there.
					newNode.setBreakpoint(breakpoint);
				}
			}
			if (newNode != null) {
				// These are copied even when null, so the new node's test point and assertion
				// always take the old node's values.
				newNode.setTestpoint(oldNode.getTestpoint());
				newNode.setAssertion(oldNode.getAssertion());
			}
		}
	}

	/**
	 * Ties each node to the activity definition with its index as XPDL id; an activity definition
	 * with no node is left without one. Nothing is tied when a node has no activity definition.
	 */
	private static void tie(Map<String, NodeDefinition> nodeMap,
			List<ActivityDefinition> activityDefinitions) throws MismatchedModelException {
		// Matches are collected first and applied only when every node has matched, so a
		// MismatchedModelException leaves all links as they were.
		Map<NodeDefinition, ActivityDefinition> ties = new HashMap<NodeDefinition, ActivityDefinition>();
		for (NodeDefinition node : nodeMap.values()) {
			ActivityDefinition match = null;
			// The first activity definition whose activity id equals the node index is chosen; for
			// example, node index "A1" ties to the definition with activity id "A1".
			for (ActivityDefinition activityDefinition : activityDefinitions) {
				if (node.getIndex().equals(activityDefinition.getActivityId())) {
					match = activityDefinition;
					break;
				}
			}
			if (match == null) {
				throw new MismatchedModelException("No activity of the process matches the node "
						+ node.getIndex() + " (" + node.getActivityName() + ")");
			}
			ties.put(node, match);
		}
		for (ActivityDefinition activityDefinition : activityDefinitions) {
			// Every definition is unlinked first, so a definition whose node is missing from the
			// new map keeps no stale link.
			activityDefinition.setNodeDefinition(null);
		}
		for (Map.Entry<NodeDefinition, ActivityDefinition> entry : ties.entrySet()) {
			entry.getKey().setActivityDefinition(entry.getValue());
			entry.getValue().setNodeDefinition(entry.getKey());
		}
	}

	@Override
	public synchronized ProcessThread getProcessThread(String instanceId) {
		return threads.get(instanceId);
	}

	@Override
	public synchronized List<ProcessThread> getProcessThreads() {
		// Returns a copy, so callers may iterate while engine threads change the map.
		return new ArrayList<ProcessThread>(threads.values());
	}

	@Override
	public synchronized Activity getActivity(String activityInstanceId) {
		return activities.get(activityInstanceId);
	}

	/**
	 * @return the variables kept when the instance ended
	 */
	@Override
	public synchronized List<ProcessVariable> getProcessVariables(String processInstanceId) {
		// Reads what the instance holds; within this class, variables are set only when the
		// instance reaches an end state.
		return threads.get(processInstanceId).getProcessInstance().getVariables();
	}

	/**
	 * @param instanceId
	 *      a process instance id (all visible nodes of the instance) or an activity instance id
	 *      (the visible nodes of its child activities)
	 */
	@Override
	public synchronized List<ProcessVisibleNode> getProcessNodes(String instanceId) {
		List<ProcessVisibleNode> result = new ArrayList<ProcessVisibleNode>();
		// An id that is a known process instance id is treated as one; any other id is taken as an
		// activity instance id.
		boolean isThread = threads.containsKey(instanceId);
		for (Activity activity : activities.values()) {
			// Activities without a visible node, which are those whose activity definition had no
			// node definition, are skipped.
			if (activity.getNode() == null) {
				continue;
			}
			// For an activity id "P1", only activities whose parent has id "P1" are kept;
			// top-level activities have no parent and never match.
			if (isThread ? instanceId.equals(activity.getProcessInstanceId())
					: activity.getParent() != null
							&& instanceId.equals(activity.getParent().getId())) {
				result.add(activity.getNode());
			}
		}
		return result;
	}

	@Override
	public synchronized boolean canStepInto(Activity activity) {
		// An activity whose definition has no tied node cannot be stepped into.
		NodeDefinition nodeDefinition = activity.getDefinition().getNodeDefinition();
		return nodeDefinition != null && nodeDefinition.isCanStepInto();
	}

	/**
	 * An activity calls a sub-process when the client's node type says so.
	 */
	@Override
	public synchronized boolean canStepIntoSubProcess(Activity activity) {
		NodeDefinition nodeDefinition = activity.getDefinition().getNodeDefinition();
		// The type check ignores case, so "subprocess" also counts.
		return nodeDefinition != null && "SubProcess".equalsIgnoreCase(nodeDefinition.getType());
	}

	@Override
	public synchronized boolean canStepOut(ProcessThread thread) {
		// Assumes the thread is stopped at an activity, since its current activity is
		// dereferenced.
		NodeDefinition nodeDefinition = thread.getCurrentActivity().getDefinition()
				.getNodeDefinition();
		return nodeDefinition != null && nodeDefinition.isCanStepOut();
	}

	@Override
	public synchronized boolean canStepOutCurrentProcess(ProcessThread thread) {
		// True only when the instance has a parent, which fireProcessThreadCreated sets only when
		// the parent's thread is in the model.
		return thread.getProcessInstance().getParent() != null;
	}

	@Override
	public synchronized boolean canResume(ProcessThread thread) {
		return SUSPENDED.equals(thread.getProcessInstance().getState());
	}

	@Override
	public synchronized boolean canSuspend(ProcessThread thread) {
		ProcessInstance instance = thread.getProcessInstance();
		// An ended instance cannot be suspended, even when its last state was not suspended.
		return !SUSPENDED.equals(instance.getState()) && !instance.isEnded();
	}

	@Override
	public synchronized boolean canTerminate(ProcessThread thread) {
		return !thread.getProcessInstance().isEnded();
	}

	@Override
	public synchronized void fireProcessTemplateRegistered(ProcessTemplate template) {
		// The template is stored, replacing any with the same key, before the client is told.
		templates.put(template.getKeyString(), template);
		if (sender != null) {
			sender.sendTemplateNotification(template, TEMPLATE_REGISTERED);
		}
	}

	/**
	 * An instance whose template cannot be found, even after the templates are listed again, is
	 * left out of the model.
	 */
	@Override
	public synchronized void fireProcessThreadCreated(String instanceId,
			String processTemplateKey, String state, String parentInstanceId,
			String parentActivityId) {
		ProcessTemplate template = templates.get(processTemplateKey);
		if (template == null) {
			// refreshes this analyzer through setProcessTemplates
			processDebugger.getProcessTemplates();
			template = templates.get(processTemplateKey);
			if (template == null) {
				// Returning here sends no notification, so the client never learns of this
				// instance.
				return;
			}
		}
		// A parent instance that is not in the model leaves the new instance without a parent,
		// which makes canStepOutCurrentProcess false for it.
		ProcessThread parentThread = parentInstanceId == null ? null : threads.get(parentInstanceId);
		ProcessInstance parent = parentThread == null ? null : parentThread.getProcessInstance();
		ProcessInstance instance = new ProcessInstance(instanceId, template, state, parent,
				parentActivityId);
		// A thread created again for the same instance id replaces the earlier one.
		threads.put(instanceId, new ProcessThread(instance));
		if (sender != null) {
			sender.sendLifeCycleNotification(instance, state, parentActivityId);
		}
	}

	@Override
	public synchronized void fireProcessThreadStateChanged(ProcessThread thread, String state,
			String message, Map<String, String> activityStates) {
		// An event for an instance that is not in the model is ignored.
		if (thread == null) {
			return;
		}
		ProcessInstance instance = thread.getProcessInstance();
		instance.setState(state);
		// Only these three states end an instance; any other state leaves it running.
		if ("completed".equals(state) || "cancelled".equals(state) || "failed".equals(state)) {
			// read before the instance is marked ended: once ended, the kept list (still null) comes back
			instance.setVariables(processDebugger.getVariables(instance.getInstanceId()));
			instance.markEnded();
		}
		// activityStates must be non-null and maps activity instance ids to states; ids not in the
		// model are skipped, and only activities with visible nodes change.
		for (Map.Entry<String, String> entry : activityStates.entrySet()) {
			Activity activity = activities.get(entry.getKey());
			if (activity != null) {
				setState(activity, entry.getValue());
			}
		}
		// Any state change clears where the thread was stopped, without the switch to RESUMED that
		// moveOn makes.
		thread.setCurrentActivity(null);
		thread.setBreakWhen(null);
		if (sender != null) {
			sender.sendLifeCycleNotification(instance, state, instance.getParentActivityId());
		}
	}

	@Override
	public synchronized void fireActivityCreated(ProcessThread thread, Activity parent,
			ActivityDefinition activityDefinition, String activityInstanceId, String state,
			String trackId, long tokenNumber) {
		ProcessInstance instance = thread.getProcessInstance();
		NodeDefinition nodeDefinition = activityDefinition.getNodeDefinition();
		ProcessVisibleNode node = null;
		if (nodeDefinition != null) {
			// The client's activity name wins, and the engine definition's name is the fallback.
			String name = nodeDefinition.getActivityName() != null
					? nodeDefinition.getActivityName() : activityDefinition.getName();
			// A child of a visible activity sits in that activity's node; otherwise the node sits
			// directly in the instance, as when the parent is null or hidden.
			ProcessContainer container = parent != null && parent.getNode() != null
					? parent.getNode() : instance;
			node = new ProcessVisibleNode(instance, nodeDefinition.getIndex(), activityInstanceId,
					name, nodeDefinition.getType(), state, container);
		}
		// Every activity is recorded, visible or not, so link events can find it by id.
		activities.put(activityInstanceId, new Activity(activityInstanceId,
				instance.getInstanceId(), activityDefinition, parent, node));
		// A new activity means the thread has moved past where it was stopped.
		moveOn(thread);
		if (node != null && sender != null) {
			sender.sendActivityNotification(node, ACTIVITY_CREATED);
		}
	}

	@Override
	public synchronized void fireActivityEnded(Activity activity, String state) {
		setState(activity, state);
		// The activity's thread is looked up by instance id, and moveOn needs it to exist.
		moveOn(threads.get(activity.getProcessInstanceId()));
		if (activity.getNode() != null && sender != null) {
			sender.sendActivityNotification(activity.getNode(), ACTIVITY_ENDED);
		}
	}

	@Override
	public synchronized void fireLinkExecuted(ProcessThread thread, String linkInstanceId,
			String linkId, String linkName, String fromId, String toId, String trackId,
			long tokenNumber) {
		if (thread == null) {
			return;
		}
		Activity from = activities.get(fromId);
		Activity to = activities.get(toId);
		// A link is reported only when both of its ends are known and visible.
		if (from == null || to == null || from.getNode() == null || to.getNode() == null) {
			return;
		}
		ProcessLink link = new ProcessLink(thread.getProcessInstance(), linkId, linkName,
				linkInstanceId, from.getNode(), to.getNode());
		if (sender != null) {
			sender.sendLinkNotification(link);
		}
	}

	/**
	 * The thread stays at the activity, suspended, until it moves on.
	 */
	@Override
	public synchronized void fireBreakpointHit(Activity activity, BreakWhen breakWhen, String expr) {
		if (activity == null) {
			return;
		}
		ProcessThread thread = threads.get(activity.getProcessInstanceId());
		// The thread must be in the model; its stop position and break-when are recorded for
		// canStepOut and the stepping methods.
		thread.setCurrentActivity(activity);
		thread.setBreakWhen(breakWhen);
		thread.getProcessInstance().setState(SUSPENDED);
		if (activity.getNode() != null && sender != null) {
			sender.sendBreakpointNotification(activity.getNode(), breakWhen, expr);
		}
	}

	@Override
	public synchronized void fireBreakpointAdded(ProcessTemplate template,
			NodeDefinition nodeDefinition, BreakWhen when, String condExpression,
			ConditionLanguage language) {
		// A new Breakpoint replaces any earlier one on the node, so a node holds at most one
		// breakpoint, whatever its when.
		nodeDefinition.setBreakpoint(new NodeDefinition.Breakpoint(when, condExpression, language));
	}

	@Override
	public synchronized void fireBreakpointRemoved(ProcessTemplate template,
			NodeDefinition nodeDefinition) {
		nodeDefinition.setBreakpoint(null);
	}

	@Override
	public synchronized void fireBreakpointStateChanged(ProcessTemplate template,
			NodeDefinition nodeDefinition, BreakWhen when, boolean isEnabled) {
		// Nothing changes on a node without a breakpoint, and the when argument is not compared.
		if (nodeDefinition.getBreakpoint() != null) {
			nodeDefinition.getBreakpoint().setEnabled(isEnabled);
		}
	}

	@Override
	public synchronized void fireSteppingInto(ProcessThread thread) {
		// All three stepping calls do the same thing here: the thread leaves its stop position
		// through moveOn.
		moveOn(thread);
	}

	@Override
	public synchronized void fireSteppingOut(ProcessThread thread) {
		moveOn(thread);
	}

	@Override
	public synchronized void fireSteppingOver(ProcessThread thread) {
		moveOn(thread);
	}

	@Override
	public synchronized void fireTestpointAdded(ProcessTemplate template,
			NodeDefinition nodeDefinition, String emulationExpression, ConditionLanguage language) {
		// Only the expression is stored; the language argument is not kept.
		nodeDefinition.setTestpoint(emulationExpression);
	}

	@Override
	public synchronized void fireTestpointRemoved(ProcessTemplate template,
			NodeDefinition nodeDefinition) {
		nodeDefinition.setTestpoint(null);
	}

	@Override
	public synchronized void fireAllTestpointsRemoved() {
		// Covers only templates whose nodes were initialized.
		for (Map<String, NodeDefinition> nodeMap : nodeDefinitions.values()) {
			for (NodeDefinition nodeDefinition : nodeMap.values()) {
				nodeDefinition.setTestpoint(null);
			}
		}
	}

	@Override
	public synchronized void fireAssertionAdded(ProcessTemplate template,
			NodeDefinition nodeDefinition, String assertionExpression, ConditionLanguage language) {
		// As with test points, the language is not kept.
		nodeDefinition.setAssertion(assertionExpression);
	}

	@Override
	public synchronized void fireAssertionRemoved(ProcessTemplate template,
			NodeDefinition nodeDefinition) {
		nodeDefinition.setAssertion(null);
	}

	/**
	 * A thread that stood at an activity leaves it; a thread suspended there runs again.
	 */
	private static void moveOn(ProcessThread thread) {
		// A thread that is not stopped at an activity is left alone, and its state is not touched
		// even if it reads suspended.
		if (thread.getCurrentActivity() == null) {
			return;
		}
		thread.setCurrentActivity(null);
		thread.setBreakWhen(null);
		ProcessInstance instance = thread.getProcessInstance();
		// Only SUSPENDED becomes RESUMED; any other state is kept as it is.
		if (SUSPENDED.equals(instance.getState())) {
			instance.setState(RESUMED);
		}
	}

	private static void setState(Activity activity, String state) {
		// States are kept only on visible nodes, and hidden activities carry none.
		if (activity.getNode() != null) {
			activity.getNode().setState(state);
		}
	}
}
