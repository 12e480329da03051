/*
 * Connects a debugging client to the process engine. Client commands for breakpoints, stepping,
 * suspend and resume, test points, assertions and variables are resolved against the process
 * templates and node definitions held by the model analyzer, then sent to the CoreDebugger, and
 * the analyzer then fires the matching model events. Engine callbacks in the handle methods go the
 * other way and become analyzer fire calls. The analyzer and core debugger must be set before
 * initialize or startDebuggerService is called, and close releases both. Breakpoint and assertion
 * lists uploaded ahead of time are cached and replayed for one process ID when a cache event
 * arrives.
 */
package com.tibco.bx.debug;

import com.tibco.bx.api.BxModule;
import com.tibco.bx.api.BxProcessDefinition;
import com.tibco.bx.api.debug.BxDebugger;
import com.tibco.bx.api.services.BxExtExecServiceAgent;
import com.tibco.bx.core.BxSystemHelper;
import com.tibco.bx.debug.api.BreakWhen;
import com.tibco.bx.debug.api.BxDebugContext;
import com.tibco.bx.debug.api.ConditionLanguage;
import com.tibco.bx.debug.api.IDebugEventHandler;
import com.tibco.bx.debug.api.IDebugger;
import com.tibco.bx.debug.api.IModelAnalyzer;
import com.tibco.bx.debug.api.ITester;
import com.tibco.bx.debug.api.MismatchedModelException;
import com.tibco.bx.debug.model.common.ProcessTemplate;
import com.tibco.bx.debug.model.common.ProcessVariable;
import com.tibco.bx.debug.model.common.ProcessVisibleNode;
import com.tibco.bx.debug.model.definition.ActivityDefinition;
import com.tibco.bx.debug.model.definition.NodeDefinition;
import com.tibco.bx.debug.model.instance.Activity;
import com.tibco.bx.debug.model.instance.ProcessThread;
import com.tibco.bx.debug.model.instance.Variable;
import com.tibco.bx.debug.model.test.AssertionResult;
import com.tibco.pvm.api.PmProcessDefinition;
import com.tibco.pvm.api.PmTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.management.JMException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectionNotification;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

/**
 * One object serves as debugger, tester and engine event handler, so client commands and engine
 * callbacks go through the same analyzer and core debugger.
 */
public class ProcessDebugger implements IDebugger, ITester, IDebugEventHandler, BxDebugger
{
    /**
     * Package-private so the anonymous JMX listener can reach it. close sets it to null, so
     * commands that use it need setCoreDebugger again after a close.
     */
    CoreDebugger coreDebugger;

    /**
     * Holds the debug model: templates, threads, activities and node definitions. It is also the
     * lock that the stepping commands synchronize on.
     */
    private IModelAnalyzer modelAnalyzer;

    private Debugger debugger;

    /**
     * Breakpoint maps from uploadBreakpoints, kept until close and replayed for a process ID by
     * handleBreakpointCacheEvent.
     */
    private List<Map<String, Object>> breakpointCache = new ArrayList<Map<String, Object>>();

    /**
     * Assertion maps from uploadAssertions. They use their own key names (processid, lang,
     * expression, location) and are replayed by handleAssertionCacheEvent.
     */
    private List<Map<String, Object>> assertionCache = new ArrayList<Map<String, Object>>();;


    /**
     *  Returns a debugger ObjectName instance with the specified node name.
     * 
     *  @param nodeName
     *      a node name which must be unique in the domain
     *  @return
     *      a Debugger ObjectName instance with the specified node name:
     *      <br><b>com.tibco.bx:node=[node name],modelType=[model type],key=debugger</b>
     * 
     * @exception MalformedObjectNameException
     *      if the node name is invalid
     **/

    public ObjectName getDebuggerObjectName(String nodeName) throws MalformedObjectNameException
    {
        // A colon separates the domain from the key properties in a JMX ObjectName, so colons in
        // the node name become dots. For example, node "host:7" gives
        // com.tibco.bx:node=host.7,modelType=<analyzer model type>,key=debugger.
        if (nodeName.contains(":")) {
            nodeName = nodeName.replaceAll(":", ".");
        }

        return new ObjectName("com.tibco.bx:node=" + nodeName + ",modelType="
                + modelAnalyzer.getModelType() + "," + "key=debugger");
    }

    /**
     * Opens a JMXMP connector on localhost for the given MBean server. The client counts as
     * connected only when a connection opens while the core debugger reports the client ready.
     */
    public void startDebuggerService(final MBeanServer mBeanServer,
            final BxDebugContext debugContext, final String systemId)
    {

        // This is parsed before the try block. A missing or non-numeric port therefore throws to
        // the caller and is not reported through connectionFailed.
        int jmxPort = Integer.valueOf((String) debugContext.getTransportInfo().get(
                "debugger.jmx.port"));

        try {
            final JMXServiceURL serviceURL = new JMXServiceURL("jmxmp", "localhost", jmxPort);

            final JMXConnectorServer connector = JMXConnectorServerFactory.newJMXConnectorServer(
                    serviceURL, null, mBeanServer);

            final NotificationListener listener = new NotificationListener()
            {
                // Notifications that arrive before the client is ready, and any notification type
                // other than OPENED, are ignored. The listener stays registered so a later
                // connection can still count.
                public void handleNotification(Notification notification, Object handback)
                {

                    if (coreDebugger.isClientReady()
                            && JMXConnectionNotification.OPENED.equals(notification.getType())) {

                        try {
                            // Removing itself on the first qualifying notification means
                            // clientConnected fires only once per connector. If the removal fails,
                            // connectionFailed is reported and clientConnected is still called.
                            connector.removeNotificationListener(this);
                        }
                        catch (ListenerNotFoundException e) {
                            debugContext.connectionFailed(e);
                        }

                        debugContext.clientConnected();

                    }
                }
            };

            // The system ID is passed as the handback, and the listener is added before start so
            // the first connection cannot be missed.
            connector.addNotificationListener(listener, null, systemId);
            connector.start();

        }
        catch (Exception e) {
            // Any failure while building, wiring or starting the connector is wrapped in a
            // JMException that names the port, with the original as its cause, and goes to the
            // debug context instead of being thrown.
            JMException jmEx = new JMException(
                    "Error occurred while starting the Debugger JMX connector on port " + jmxPort);
            jmEx.initCause(e);
            debugContext.connectionFailed(jmEx);
        }
    }

    /**
     *  Gets the instance of model analyzer.
     *  
     *  @return
     *      a model analyzer
     **/

    public IModelAnalyzer getModelAnalyzer()
    {
        return modelAnalyzer;
    }

    /**
     *  Sets up the instance of model analyzer.
     *  
     *  @param modelAnalyzer
     *      a model analyzer
     **/

    public void setModelAnalyzer(IModelAnalyzer modelAnalyzer)
    {
        // The analyzer gets a back-reference to this debugger, so the argument must not be null.
        this.modelAnalyzer = modelAnalyzer;
        this.modelAnalyzer.setProcessDebugger(this);
    }

    /**
     *  Sets up the instance of core debugger.
     *  
     *  @param coreDebugger
     *      a core debugger
     **/

    public void setCoreDebugger(CoreDebugger coreDebugger)
    {
        this.coreDebugger = coreDebugger;
    }

    /**
     *  Gets the instance of MBean debugger.
     *  
     *  @return
     *      a MBean debugger
     **/

    public Debugger getDebugger()
    {
        return debugger;
    }

    /**
     *  Sets up the instance of MBean debugger.
     *  
     *  @param debugger
     *      a MBean debugger
     **/

    public void setDebugger(Debugger debugger)
    {
        this.debugger = debugger;
    }

    /**
     *  Initializes a process debugger.
     * 
     *  @param modelType
     *      model type
     *  @return
     *      session ID, or "0" when the model type does not match
     **/

    public String initialize(String modelType)
    {
        // Only a matching model type resets state. It clears the analyzer's model and
        // reinitializes the core debugger, and any other type returns "0" with nothing changed.
        if (modelAnalyzer.getModelType().equals(modelType)) {
            modelAnalyzer.clear();
            coreDebugger.initialize();
            // The session ID is the hash code of the current time's string form, as decimal text.
            return String.valueOf(new Date().toString().hashCode());
        }
        return "0";
    }

    /**
     *  Closes a process debugger.
     **/

    public void close()
    {
        // Unregistering the bean may fail. The error is printed and ignored, so the debugger is
        // still closed and dropped.
        if (debugger != null) {
            try {
                debugger.unregisterBean();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            debugger.close();
            debugger = null;
        }

        if (modelAnalyzer != null) {
            // The sender is detached before the model is cleared.
            modelAnalyzer.setSender(null);
            modelAnalyzer.clear();
        }

        if (coreDebugger != null) {
            // Per-instance data is cleared before the core debugger closes. The field is then set
            // to null, which is why setStepping checks for null.
            coreDebugger.clearAllProcessInstanceData();
            coreDebugger.close();
            coreDebugger = null;
        }

        // Cached uploads are discarded, so later cache events replay nothing until the lists are
        // uploaded again.
        breakpointCache.clear();
        assertionCache.clear();
    }

    /**
     *  Adds a breakpoint.
     * 
     *  @param processId
     *      process ID
     *  @param location
     *      node name
     *  @param when
     *      break when activity starts or finish
     *  @param condExpression
     *      condition expression
     *  @param language
     *      condition language
     *  @return
     *      yes when succeeded to add the breakpoint
     **/

    public boolean addBreakpoint(String processId, String location, BreakWhen when,
            String condExpression, ConditionLanguage language)
    {
        // The result starts true and is ANDed per template. It is true only if every template of
        // the process had the node and the core debugger accepted the breakpoint, and an empty
        // template list gives true. With two templates where one lacks the node, the other still
        // gets its breakpoint but the result is false.
        boolean ret = true;

        List<ProcessTemplate> templates = modelAnalyzer.getProcessTemplates(processId);
        for (ProcessTemplate processTemplate : templates) {
            // The location is a node name that the analyzer maps to a node definition. The core
            // debugger is addressed by the activity definition key and the template's process,
            // application and module coordinates.
            NodeDefinition nodeDefinition = modelAnalyzer.getNodeDefinition4Breakpoint(
                    processTemplate, location);
            if (nodeDefinition != null) {
                boolean added = coreDebugger.addBreakpoint(processTemplate.getProcessName(),
                        nodeDefinition.getActivityDefinition().getDefinitionKey(),
                        processTemplate.getAppName(), processTemplate.getAppVersion(),
                        processTemplate.getModuleName(), processTemplate.getModuleVersion(), when,
                        condExpression, language);

                if (added) {
                    // The model event fires only for templates where the core debugger confirmed
                    // the add.
                    modelAnalyzer.fireBreakpointAdded(processTemplate, nodeDefinition, when,
                            condExpression, language);
                }

                ret = ret && added;
            }
            else {
                ret = false;
            }

        }
        return ret;
    }

    /**
     *  <p>Checks if one process thread can step-into.</p>
     *  <br>1) When a process thread suspends and points to an
     *          activity, return <code>true</code>.
     *  <br>2) When a process thread suspends and points to a
     *          process group, return <code>true</code>.
     *  <br>3) When a process thread suspends and points to a
     *          sub-process, return <code>true</code>.
     *  <br>4) Or else, return <code>false</code>.
     * 
     *  @param instanceId
     *      thread ID
     *  @return
     *      yes when the thread can step
     **/

    public boolean canStepInto(String instanceId)
    {
        // The ID must name a known thread. Stepping in is offered only when the thread is on an
        // activity that the analyzer allows to be entered directly or as a sub-process.
        ProcessThread thread = modelAnalyzer.getProcessThread(instanceId);
        Activity activity = thread.getCurrentActivity();
        if (activity != null
                && (modelAnalyzer.canStepInto(activity) || modelAnalyzer.canStepIntoSubProcess(activity))) {
            return true;
        }
        return false;
    }

    /**
     *  <p>Checks if one process thread can step-out.</p>
     *  <br>1) When a process thread suspends and points to the
     *          top level activity of one process, if it can
     *          step out the process, return <code>true</code>.
     *  <br>2) When a process thread suspends and points to the
     *          sub-process activity, if it can step out the
     *          sub-process, return <code>true</code>.
     *  <br>3) Or else, return <code>false</code>.
     * 
     *  @param instanceId
     *      thread ID
     *  @return
     *      yes when the thread can step
     **/

    public boolean canStepOut(String instanceId)
    {
        // Both checks look at the thread, not the activity, but they run only when the thread is
        // on an activity.
        ProcessThread thread = modelAnalyzer.getProcessThread(instanceId);
        Activity activity = thread.getCurrentActivity();
        if (activity != null
                && (modelAnalyzer.canStepOut(thread) || modelAnalyzer.canStepOutCurrentProcess(thread))) {
            return true;
        }
        return false;
    }

    /**
     *  Gets the list of process template records for debugging.
     * 
     *  @return
     *      a list of process template records
     **/

    public List<ProcessTemplate> getProcessTemplates()
    {
        // Refreshes the analyzer's template list from the core debugger on every call, so later
        // lookups by process ID see newly registered templates.
        List<ProcessTemplate> templates = coreDebugger.getProcessTemplates();
        modelAnalyzer.setProcessTemplates(templates);
        return templates;
    }

    /**
     *  Gets the list of variable records for a process thread in debug.
     *  @param instanceId
     *      the process thread ID or the activity ID
     *  @return
     *      a list of variable records
     **/

    public List<ProcessVariable> getVariables(String instanceId)
    {
        Activity activity = null;
        ProcessThread thread;
        // The ID is tried first as a thread. If no thread matches, it is treated as an activity ID
        // and the owning thread is found through the activity's process instance ID.
        thread = modelAnalyzer.getProcessThread(instanceId);
        if (thread == null) {
            activity = modelAnalyzer.getActivity(instanceId);
            thread = modelAnalyzer.getProcessThread(activity.getProcessInstanceId());
        }
        String processInstanceId = thread.getProcessInstance().getInstanceId();
        // An activity scope is passed to the core debugger only when the caller gave an activity
        // ID. With a thread ID only process-level variables are asked for.
        String activityInstanceId = activity == null ? null : activity.getNode().getInstanceId();
        // Once the process instance has ended, the analyzer's own variable records are returned
        // and the core debugger is not queried.
        if (thread.getProcessInstance().isEnded()) {
            return modelAnalyzer.getProcessVariables(thread.getProcessInstance().getInstanceId());
        }

        List<Variable> variables = coreDebugger.listVariables(processInstanceId, activityInstanceId);
        List<ProcessVariable> processVariables = new ArrayList<ProcessVariable>();
        for (Variable variable : variables) {
            ProcessVariable processVariable = null;
            // A variable whose parent is the process instance is a process-level variable and is
            // attached to the process instance.
            if (variable.getParentId().equals(processInstanceId)) {
                processVariable = new ProcessVariable(variable.getName(), variable.getName(),
                        thread.getProcessInstance());
            }
            else {
                // Any other parent is looked up as an activity. The variable is kept only when
                // that activity's node definition exists and has no test point, and it is attached
                // to the node of the requested activity, not to the scope activity.
                Activity scopeTask = modelAnalyzer.getActivity(variable.getParentId());
                if (scopeTask != null) {
                    NodeDefinition nodeDefinition = scopeTask.getDefinition().getNodeDefinition();
                    if (nodeDefinition != null && nodeDefinition.getTestpoint() == null) {
                        processVariable = new ProcessVariable(variable.getName(),
                                variable.getName(), activity.getNode());
                    }
                }
                else {
                    // When the parent is not a known activity, the variable is kept only on a BW
                    // system.
                    if (BxSystemHelper.getSystem(this.coreDebugger.getContext()).isBW()) {
                        processVariable = new ProcessVariable(variable.getName(),
                                variable.getName(), activity.getNode());
                    }
                }
            }

            // Variables that were filtered out above are dropped. Kept ones copy namespace, type
            // and value from the engine record.
            if (null != processVariable) {
                processVariable.setNamespace(variable.getNamespace());
                processVariable.setType(variable.getType());
                processVariable.setValue(variable.getValue());
                processVariables.add(processVariable);
            }
        }
        return processVariables;
    }

    /**
     *  Lists process tasks by instance ID.
     * 
     *  @param instanceId
     *      process instance ID or activity ID
     **/

    public List<ProcessVisibleNode> getProcessNodes(final String instanceId)
    {
        return modelAnalyzer.getProcessNodes(instanceId);
    }

    /**
     *  Removes all breakpoints in all globally running business processes.
     * 
     *  @return
     *      yes when succeed to remove all breakpoints
     **/

    public boolean removeAllBreakpoints()
    {
        return coreDebugger.removeAllBreakpoints();
    }

    /**
     * Works like addBreakpoint, but a template also counts as a failure when its node has no
     * existing breakpoint, and then no removal is attempted for it.
     */
    public boolean removeBreakpoint(String processId, String location, BreakWhen when)
    {
        boolean ret = true;
        List<ProcessTemplate> templates = modelAnalyzer.getProcessTemplates(processId);
        for (ProcessTemplate processTemplate : templates) {
            NodeDefinition nodeDefinition = modelAnalyzer.getNodeDefinition4Breakpoint(
                    processTemplate, location);
            if (nodeDefinition != null && nodeDefinition.getBreakpoint() != null) {
                boolean removed = coreDebugger.removeBreakpoint(processTemplate.getProcessName(),
                        nodeDefinition.getActivityDefinition().getDefinitionKey(),
                        processTemplate.getAppName(), processTemplate.getAppVersion(),
                        processTemplate.getModuleName(), processTemplate.getModuleVersion(), when);

                if (removed) {
                    // Only confirmed removals reach the analyzer, so the model keeps breakpoints
                    // that the core debugger did not remove.
                    modelAnalyzer.fireBreakpointRemoved(processTemplate, nodeDefinition);
                }

                ret = ret && removed;
            }
            else {
                ret = false;
            }
        }
        return ret;
    }

    /**
     *  Resumes one suspended process thread.
     * 
     *  @param instanceId
     *      process thread ID
     **/

    public void resume(String instanceId)
    {
        // Stepping is cleared first so the next suspension is not treated as the end of a step.
        coreDebugger.setStepping(false);
        ProcessThread thread = modelAnalyzer.getProcessThread(instanceId);
        // Only threads in the "suspended" state are touched. A thread paused on an activity is run
        // on. A thread with no current activity is resumed only if the analyzer allows it.
        if (thread.getProcessInstance().getState().equals("suspended")) {
            if (thread.getCurrentActivity() != null) {
                coreDebugger.run(thread.getProcessInstance().getInstanceId());
            }
            else {
                if (modelAnalyzer.canResume(thread)) {
                    coreDebugger.resume(thread.getProcessInstance().getInstanceId());
                }
            }
        }
    }

    /**
     *  Resumes all suspended process threads.
     **/

    public void resumeAll()
    {

        // Same rules as resume, applied to every thread the analyzer knows. The command goes to
        // each thread's process instance ID.
        coreDebugger.setStepping(false);
        List<ProcessThread> threads = modelAnalyzer.getProcessThreads();
        for (ProcessThread thread : threads) {
            if (thread.getProcessInstance().getState().equals("suspended")) {
                if (thread.getCurrentActivity() != null) {
                    coreDebugger.run(thread.getProcessInstance().getInstanceId());
                }
                else {
                    if (modelAnalyzer.canResume(thread)) {
                        coreDebugger.resume(thread.getProcessInstance().getInstanceId());
                    }
                }
            }
        }
    }

    /**
     *  Runs one process thread to the arriving activity once.
     * 
     *  @param instanceId
     *      process thread ID
     *  @param location
     *      node name of destination activity
     *  @param when
     *      break when activity starts or finish
     **/

    public void runToActivity(String instanceId, String location, BreakWhen when)
    {
        // The node name is resolved against the thread's own template. If it is unknown, nothing
        // is sent, and the thread ID itself is passed to the core debugger.
        ProcessThread thread = modelAnalyzer.getProcessThread(instanceId);
        ProcessTemplate template = thread.getProcessInstance().getProcessTemplate();
        NodeDefinition nodeDefinition = modelAnalyzer.getNodeDefinition4Breakpoint(template, location);
        if (nodeDefinition != null) {
            coreDebugger.runToActivity(instanceId, nodeDefinition.getActivityDefinition()
                    .getDefinitionKey(), when);
        }
    }

    /**
     *  Sets enabled/disabled for an existing breakpoint.
     * 
     *  @param processId
     *      process ID
     *  @param location
     *      node name
     *  @param when
     *      break when activity starts or finish
     *  @param isEnabled
     *      enable or disable
     **/

    public void setBreakpointEnable(String processId, String location, BreakWhen when,
            boolean isEnabled)
    {
        // A template without the node is skipped silently. The enable-state event fires for every
        // template that was sent, whether or not the core debugger applied it, because its result
        // is not checked.
        List<ProcessTemplate> templates = modelAnalyzer.getProcessTemplates(processId);
        for (ProcessTemplate processTemplate : templates) {
            NodeDefinition nodeDefinition = modelAnalyzer.getNodeDefinition4Breakpoint(
                    processTemplate, location);
            if (nodeDefinition != null) {
                coreDebugger.setBreakpointEnable(processTemplate.getProcessName(),
                        nodeDefinition.getActivityDefinition().getDefinitionKey(),
                        processTemplate.getAppName(), processTemplate.getAppVersion(),
                        processTemplate.getModuleName(), processTemplate.getModuleVersion(), when,
                        isEnabled);
                modelAnalyzer.fireBreakpointStateChanged(processTemplate, nodeDefinition, when,
                        isEnabled);
            }
        }
    }

    /**
     *  Sets value for a process thread variable.
     * 
     *  @param instanceId
     *      process thread ID or actvity ID
     *  @param variableName
     *      variable name
     *  @param variableValue
     *      variable value
     *  @return
     *      yes when succeeded to set value for the specified variable
     **/

    public boolean setVariable(String instanceId, String variableName, String variableValue)
    {
        return coreDebugger.setVariable(instanceId, variableName, variableValue);
    }

    /**
     *  <p>Steps into the current activity of one suspended
     *      process thread or steps into one process-group
     *      activity or steps into one sub-process activity.</p>
     *  <br>1) When a suspended process thread points to a normal
     *          activity, it cannot step into at usual.
     *  <br>2) When a process thread suspends and points to a
     *          process group, it will step into the leading one
     *          of the group.
     *  <br>3) When a process thread suspends and points to a
     *          sub-process, it will step into the sub-process
     *          and suspends at the entry activity of sub-process.
     * 
     *  @param instanceId
     *      process thread ID
     **/

    public boolean stepInto(final String instanceId)
    {
        // Stepping is set before any command, so the suspension that follows counts as a step.
        coreDebugger.setStepping(true);
        boolean ret = false;
        ProcessThread thread = modelAnalyzer.getProcessThread(instanceId);
        Activity activity = thread.getCurrentActivity();

        if (activity != null) {

            // A sub-process call is entered through the core debugger by activity ID, and the
            // model event fires only if that succeeds. The lock on the analyzer keeps the command
            // and its event together against other blocks that lock it.
            if (modelAnalyzer.canStepIntoSubProcess(activity)) {
                synchronized (modelAnalyzer) {
                    ret = coreDebugger.stepInto(activity.getId());
                    if (ret) {
                        modelAnalyzer.fireSteppingInto(thread);
                    }
                }
                return ret;
            }
            else {
                synchronized (modelAnalyzer) {
                    // Any other activity is handled as a step over, yet the stepping-into event is
                    // still fired and true is returned.
                    coreDebugger.stepOver(instanceId);
                    modelAnalyzer.fireSteppingInto(thread);
                }
                ret = true;
            }
        }
        else {
            // A thread that is not on an activity cannot step, so false is returned.
            ret = false;
        }
        return ret;

    }

    /**
     *  <p>Steps out the current activity of one process thread.
     * 
     *  @param instanceId
     *      process thread ID
     **/

    public void stepOut(String instanceId)
    {

        // Stepping is set to true here, but the resume branch below sets it back to false.
        coreDebugger.setStepping(true);
        ProcessThread thread = modelAnalyzer.getProcessThread(instanceId);
        Activity activity = thread.getCurrentActivity();
        // When the analyzer allows leaving the current process, stepping out is just a resume.
        if (modelAnalyzer.canStepOutCurrentProcess(thread)) {

            synchronized (modelAnalyzer) {
                resume(instanceId);
            }
        }
        else {

            // Otherwise the thread runs until the nearest visible ancestor activity returns. If
            // there is no such ancestor, nothing is sent and stepping stays set.
            Activity runToActivity = getAncestorVisibleActivity(thread, activity);
            if (runToActivity != null) {
                synchronized (modelAnalyzer) {
                    coreDebugger.runToActivity(instanceId, runToActivity.getDefinition()
                            .getDefinitionKey(), BreakWhen.RETURN);
                    modelAnalyzer.fireSteppingOut(thread);
                }
            }

        }
    }

    /**
     * 
     *  Gets the nearest ancestor activity which has a visible node,
     *  and use the return value as the breakpoint (break when activity finishes) for the step out function.
     *  
     *  @param child
     *     the current activity of the suspended process thread
     *  @return
     *         the nearest ancestor activity which has a visible node, or null
     * 
     */

    private static Activity getAncestorVisibleActivity(final ProcessThread thread,
            final Activity child)
    {
        // The search starts at the parent, never at the child itself, and climbs past activities
        // without a visible node. For child → A (no node) → B (node), B is returned, and if no
        // ancestor has a node the result is null.
        Activity parent = child.getParent();
        while (parent != null) {
            if (parent.getNode() != null) {
                return parent;
            }
            parent = parent.getParent();
        }

        return null;
    }

    /**
     *  <p>Steps over the current activity of one suspended
     *      process thread or steps over one process-group
     *      activity or steps over one sub-process activity.</p>
     *  <br>1) When a process thread suspends and points to the
     *          activity, it will step to the next point of the
     *          activity.
     *  <br>2) When a process thread suspends and points to a
     *          process group, it will step over the group and
     *          come back to the parent process.
     *  <br>3) When a process thread suspends and points to a
     *          sub-process, it will step over the sub-process
     *          and come back to the parent process.
     * 
     *  @param instanceId
     *      instance ID
     **/

    public void stepOver(String instanceId)
    {
        // What is sent depends on whether the thread stopped at the entry or at the return of its
        // current activity.
        coreDebugger.setStepping(true);
        ProcessThread thread = modelAnalyzer.getProcessThread(instanceId);
        Activity activity = thread.getCurrentActivity();

        if (activity != null) {
            // Paused after an activity finished: a plain step over to the next stop.
            if (BreakWhen.RETURN.equals(thread.getBreakWhen())) {
                synchronized (modelAnalyzer) {
                    coreDebugger.stepOver(instanceId);
                    modelAnalyzer.fireSteppingOver(thread);
                }
            }
            else if (BreakWhen.ENTRY.equals(thread.getBreakWhen())) {
                synchronized (modelAnalyzer) {
                    // stopped on entry: run to the return of the same activity
                    coreDebugger.runToActivity(instanceId, activity.getDefinition()
                            .getDefinitionKey(), BreakWhen.RETURN);
                    modelAnalyzer.fireSteppingOver(thread);
                }
            }
        }
        else {
            // A thread with no current activity is stepped over directly.
            synchronized (modelAnalyzer) {
                coreDebugger.stepOver(instanceId);
                modelAnalyzer.fireSteppingOver(thread);
            }
        }
    }

    /**
     *  Suspends one process thread.
     * 
     *  @param instanceId
     *      process thread ID
     **/

    public void suspend(final String instanceId)
    {
        // The command is sent only when the analyzer allows suspending the thread, using the ID
        // the caller gave.
        ProcessThread thread = modelAnalyzer.getProcessThread(instanceId);
        if (modelAnalyzer.canSuspend(thread)) {
            coreDebugger.suspend(instanceId);
        }
    }

    /**
     *  Suspends all process threads.
     **/

    public void suspendAll()
    {
        // Each suspendable thread is addressed by its process instance ID.
        List<ProcessThread> threads = modelAnalyzer.getProcessThreads();
        for (ProcessThread thread : threads) {
            if (modelAnalyzer.canSuspend(thread)) {
                coreDebugger.suspend(thread.getProcessInstance().getInstanceId());
            }
        }
    }

    /**
     *  Terminates one process thread.
     * 
     *  @param instanceId
     *      process thread ID
     **/

    public void terminate(String instanceId)
    {
        // Termination is followed by run on the same ID, and both are sent only when the analyzer
        // allows termination.
        ProcessThread thread = modelAnalyzer.getProcessThread(instanceId);
        if (modelAnalyzer.canTerminate(thread)) {
            coreDebugger.terminate(instanceId);
            coreDebugger.run(instanceId);
        }
    }

    /**
     *  Terminates all process threads.
     **/

    public void terminateAll()
    {
        // Same terminate-then-run pair, for every thread the analyzer allows, by process instance
        // ID.
        List<ProcessThread> threads = modelAnalyzer.getProcessThreads();
        for (ProcessThread thread : threads) {
            if (modelAnalyzer.canTerminate(thread)) {
                coreDebugger.terminate(thread.getProcessInstance().getInstanceId());
                coreDebugger.run(thread.getProcessInstance().getInstanceId());
            }
        }
    }

    /**
     *  Adds a test point.
     * 
     *  @param processId
     *      process ID
     *  @param location
     *      node name
     *  @param emulationExpression
     *      emulation expression
     *  @param expressionLanguage
     *      emulation expression language
     *  @return
     *      yes when succeeded in adding the test point
     **/
    public boolean addTestpoint(String processId, String location, String emulationExpression,
            ConditionLanguage expressionLanguage)
    {
        // Unlike addBreakpoint, a template that has no test point node is skipped without making
        // the result false. Only a refusal by the core debugger does, and an empty template list
        // gives true.
        boolean ret = true;

        List<ProcessTemplate> templates = modelAnalyzer.getProcessTemplates(processId);
        for (ProcessTemplate processTemplate : templates) {
            // Test points use their own node lookup, which may resolve differently from the
            // breakpoint lookup.
            NodeDefinition nodeDefinition = modelAnalyzer.getNodeDefinition4Testpoint(
                    processTemplate, location);

            if (nodeDefinition != null) {
                boolean added = coreDebugger.addTestpoint(processTemplate.getProcessName(),
                        nodeDefinition.getActivityDefinition().getDefinitionKey(),
                        processTemplate.getAppName(), processTemplate.getAppVersion(),
                        processTemplate.getModuleName(), processTemplate.getModuleVersion(),
                        emulationExpression, expressionLanguage);

                if (added) {
                    modelAnalyzer.fireTestpointAdded(processTemplate, nodeDefinition,
                            emulationExpression, expressionLanguage);
                }

                ret = ret && added;
            }
        }
        return ret;
    }

    /**
     *  Remove a test point.
     * 
     *  @param processId
     *      process ID
     *  @param location
     *      node name
     *  @return
     *      yes when succeeded in removing the test point
     **/

    public boolean removeTestpoint(String processId, String location)
    {
        // As with adding, templates without the node are skipped and only a failed core removal
        // makes the result false.
        boolean ret = true;

        List<ProcessTemplate> templates = modelAnalyzer.getProcessTemplates(processId);
        for (ProcessTemplate processTemplate : templates) {
            NodeDefinition nodeDefinition = modelAnalyzer.getNodeDefinition4Testpoint(
                    processTemplate, location);
            if (nodeDefinition != null) {
                boolean removed = coreDebugger.removeTestpoint(processTemplate.getProcessName(),
                        nodeDefinition.getActivityDefinition().getDefinitionKey(),
                        processTemplate.getAppName(), processTemplate.getAppVersion(),
                        processTemplate.getModuleName(), processTemplate.getModuleVersion());

                if (removed) {
                    modelAnalyzer.fireTestpointRemoved(processTemplate, nodeDefinition);
                }
                ret = ret && removed;
            }
        }

        return ret;
    }

    /**
     * removes all assertions.
     * 
     */
    public boolean removeAllAssertions()
    {

        // Only the core debugger is cleared. No analyzer event is fired, unlike
        // removeAllTestpoints.
        return coreDebugger.removeAllAssertions();
    }

    /**
     * removes all test points.
     * 
     */
    public boolean removeAllTestpoints()
    {
        boolean ret = coreDebugger.removeAllTestpoints();
        // The all-removed event fires even when the core debugger reports failure.
        modelAnalyzer.fireAllTestpointsRemoved();
        return ret;
    }

    public void handleActivityEvent(String processInstanceId, String key, String activityInstanceId,
            String parentInstanceId, String state, int status, String trackId, long tokenNumber)
    {
        // status 1: activity created, status 2: activity ended
        if (status == 1) {
            // Creation events for a thread the analyzer does not know are dropped.
            ProcessThread thread = modelAnalyzer.getProcessThread(processInstanceId);

            if (thread == null) {
                return;
            }

            ProcessTemplate template = thread.getProcessInstance().getProcessTemplate();
            String templateKey = template.getKeyString();
            // The activity definition is found by the template's key string plus the engine's
            // activity key. Activities without a definition raise no event, and the parent
            // activity is optional.
            ActivityDefinition activityDefinition = this.modelAnalyzer.getActivityDefinition(
                    templateKey, key);

            Activity parentActivity = parentInstanceId == null ? null : modelAnalyzer
                    .getActivity(parentInstanceId);

            if (null != activityDefinition) {
                this.modelAnalyzer.fireActivityCreated(thread, parentActivity, activityDefinition,
                        activityInstanceId, state, trackId, tokenNumber);
            }

        }
        else if (status == 2) {
            // End events are applied only to activities already in the model, and status values
            // other than 1 and 2 are ignored.
            Activity activity = modelAnalyzer.getActivity(activityInstanceId);
            if (activity != null) {
                modelAnalyzer.fireActivityEnded(activity, state);
            }
        }
    }

    public void handleBreakpointEvent(String activityInstanceId, BreakWhen breakWhen, String expr)
    {
        // The activity is passed on as found, along with the break point and expression.
        Activity activity = modelAnalyzer.getActivity(activityInstanceId);
        modelAnalyzer.fireBreakpointHit(activity, breakWhen, expr);
    }

    public void handleProcessInstanceCreatedEvent(String instanceId, String processTemplateKey,
            String state, String parentInstanceId, String parentActivityId)
    {
        modelAnalyzer.fireProcessThreadCreated(instanceId, processTemplateKey, state,
                parentInstanceId, parentActivityId);
    }

    public void handleProcessInstanceStateChangedEvent(String instanceId, String state,
            String message, Map<String, String> activityStates)
    {
        // The thread is looked up and passed on together with the new state, message and
        // per-activity states.
        ProcessThread thread = modelAnalyzer.getProcessThread(instanceId);
        modelAnalyzer.fireProcessThreadStateChanged(thread, state, message, activityStates);
    }

    public void handleLinkEvent(String processInstanceId, String linkInstanceId, String linkId,
            String linkName, String fromId, String toId, String trackId, long tokenNumber)
    {
        // Link execution is forwarded with the owning thread, looked up by process instance ID.
        ProcessThread thread = modelAnalyzer.getProcessThread(processInstanceId);
        modelAnalyzer.fireLinkExecuted(thread, linkInstanceId, linkId, linkName, fromId, toId,
                trackId, tokenNumber);
    }

    public void handleProcessTemplateRegisteredEvent(String processId, String name, String appName,
            String appVersion, String moduleName, String moduleVersion)
    {
        // A fresh template is built from the registered identity fields and handed to the
        // analyzer.
        ProcessTemplate template = new ProcessTemplate(processId, name, appName, appVersion,
                moduleName, moduleVersion);
        modelAnalyzer.fireProcessTemplateRegistered(template);
    }

    /**
     *  Initializes NODE definitions for a process template
     *  from studio controller.
     * 
     *  @param processId
     *      process ID
     *  @param nodeMap
     *      node definition map
     *  @throws MismatchedModelException
     *      if the node definitions do not match the debugged model
     **/

    public void setNodeDefinitions(String processId, Map<String, NodeDefinition> nodeMap)
            throws MismatchedModelException
    {
        // Only templates whose process ID equals the argument are set up. A template whose
        // definitions are already initialized is skipped, so repeated calls do not overwrite them.
        List<ProcessTemplate> templates = this.modelAnalyzer.getProcessTemplates(processId);

        for (ProcessTemplate template : templates) {
            if (processId.equals(template.getProcessId())) {
                if (this.modelAnalyzer.isNodeDefinitionsInitialized(template)) {
                    continue;
                }

                // The engine's activity definitions for the template are fetched by process name
                // and app and module coordinates, then matched against the client's node map. A
                // MismatchedModelException from the analyzer stops the loop and goes to the
                // caller.
                List<ActivityDefinition> list = this.coreDebugger.listActivityDefinitions(
                        template.getProcessName(), template.getAppName(), template.getAppVersion(),
                        template.getModuleName(), template.getModuleVersion());
                this.modelAnalyzer.initNodeDefinitions(template, nodeMap, list);
            }
        }
    }

    public void uploadNodeDefinitions(String processName, String appName, String appVersion,
            String moduleName, String moduleVersion, Map<String, NodeDefinition> nodeMap)
            throws MismatchedModelException
    {
        // The template has no process ID and is identified only by process name and app and module
        // coordinates.
        ProcessTemplate template = new ProcessTemplate(null, processName, appName, appVersion,
                moduleName, moduleVersion);
        this.modelAnalyzer.uploadNodeDefinitions(template, nodeMap);
    }

    /**
     *  Removes a breakpoint.
     * 
     *  @param template
     *      process template
     *  @param oldNode
     *      node definition of the breakpoint
     *  @param when
     *      break when activity starts or finish
     **/

    public void removeBreakpoint(ProcessTemplate template, NodeDefinition oldNode, BreakWhen when)
    {
        // Sends the removal straight to the core debugger using an already resolved node, with no
        // analyzer event and no result.
        this.coreDebugger.removeBreakpoint(template.getProcessName(), oldNode
                .getActivityDefinition().getDefinitionKey(), template.getAppName(), template
                .getAppVersion(), template.getModuleName(), template.getModuleVersion(), when);
    }

    /**
     *  Adds a breakpoint.
     * 
     *  @param template
     *      process template
     *  @param nodeDefinition
     *      node definition
     *  @param when
     *      break when activity starts or finish
     *  @param expression
     *      condition expression
     *  @param language
     *      condition language
     **/

    public void addBreakpoint(final ProcessTemplate template, final NodeDefinition nodeDefinition,
            BreakWhen when, String expression, ConditionLanguage language)
    {
        // Sends the breakpoint straight to the core debugger for one template and node, without
        // the per-template loop or model event of the process-ID version.
        this.coreDebugger.addBreakpoint(template.getProcessName(), nodeDefinition
                .getActivityDefinition().getDefinitionKey(), template.getAppName(), template
                .getAppVersion(), template.getModuleName(), template.getModuleVersion(), when,
                expression, language);
    }

    /**
     *  Sets enabled/disabled for an existing breakpoint.
     * 
     *  @param template
     *      process template
     *  @param nodeDefinition
     *      node definition
     *  @param when
     *      break when activity starts or finish
     *  @param isEnabled
     *      enable or disable
     **/

    public void setBreakpointEnabled(final ProcessTemplate template,
            final NodeDefinition nodeDefinition, BreakWhen when, final boolean isEnabled)
    {
        // Sends only the enable state to the core debugger, with no model event.
        this.coreDebugger.setBreakpointEnable(template.getProcessName(), nodeDefinition
                .getActivityDefinition().getDefinitionKey(), template.getAppName(), template
                .getAppVersion(), template.getModuleName(), template.getModuleVersion(), when,
                isEnabled);
    }

    /**
     *  Creates the process instance with input message.
     *  
     *  @param processId
     *      process ID
     *  @param serviceName
     *      service name
     *  @param operationName
     *      operation name
     *  @param message
     *      the input messages passed into the process instance
     *  @return
     *      the status ("success") once the instance has started, else "Failed:" followed by the status
     *  @exception IllegalArgumentException
     *      if the process instance cannot be created
     * 
     **/

    public String createProcessInstance(String processId, String serviceName, String operationName,
            String[] message)
    {
        // Only the first template whose process ID matches exactly is used, because the method
        // returns or throws inside the loop.
        List<ProcessTemplate> templates = modelAnalyzer.getProcessTemplates(processId);
        String status = "success";

        for (ProcessTemplate template : templates) {
            if (processId.equals(template.getProcessId())) {

                // The module is found by the template's app and module coordinates, deployed
                // through the core debugger, and the instance is created through the resulting
                // agent.
                BxModule module = BxSystemHelper.getSystem(this.coreDebugger.getContext())
                        .getModule(template.getAppName(), template.getAppVersion(),
                                template.getModuleName(), template.getModuleVersion());
                BxExtExecServiceAgent agent = this.coreDebugger.deployBWModule(module, template,
                        null, true);
                try {
                    this.coreDebugger.createProcessInstance(agent, serviceName, operationName,
                            message, false);
                    return status;
                }
                catch (IllegalArgumentException ex) {
                    // The message is recorded but the exception is thrown again, so callers see an
                    // exception and never a "Failed:" string for this case.
                    status = ex.getMessage().toString();
                    throw ex;
                }
            }
        }

        // Reached only when no template matches, so the status is still its initial value and the
        // result is "Failed:success".
        return new StringBuilder("Failed:").append(status).toString();

    }

    /**
     * Create the sub-process instance by notifying debugger.
     * 
     */

    public String createDirectSubprocess(String processId, String input)
    {
        // Tries each template whose process ID matches exactly and returns the core debugger's
        // result from the first one that does not throw.
        List<ProcessTemplate> templates = modelAnalyzer.getProcessTemplates(processId);
        String status = "success";

        for (ProcessTemplate template : templates) {
            if (processId.equals(template.getProcessId())) {

                try {
                    return this.coreDebugger.createDirectSubprocess(template.getAppName(),
                            template.getAppVersion(), template.getModuleName(),
                            template.getModuleVersion(), processId, input, false);

                }
                catch (Exception ex) {
                    // Failures are caught and the loop moves on. If every match fails, the last
                    // message follows "Failed:", and with no match at all the result is
                    // "Failed:success".
                    status = ex.getMessage().toString();
                }

            }
        }
        return new StringBuilder("Failed:").append(status).toString();

    }

    public void setClientReady(boolean isReady)
    {
        // The JMX listener checks this flag before it accepts a connection as the client.
        coreDebugger.setClientReady(isReady);
    }

    /**
     *  Uploads all breakpoints in the process template.
     * 
     *  @param breakpointInfoList
     *      a list of breakpoint information maps
     *      <br>[ processId: processId
     *      <br>location: activity name
     *      <br>breakWhen: activity starts or finish
     *      <br>condition: condition expression
     *      <br>conditionLanguage: expression language
     **/

    public void uploadBreakpoints(final List breakpointInfoList)
    {
        // Entries that are not maps are skipped. Maps are appended without checking for
        // duplicates, so uploading the same list twice replays each breakpoint twice.
        for (Object obj : breakpointInfoList) {
            if (obj instanceof Map) {
                breakpointCache.add((Map<String, Object>) obj);
            }
        }
    }

    protected List<Map<String, Object>> getBreakpoints(final String processId)
    {
        List<Map<String, Object>> breakpoints = new ArrayList<Map<String, Object>>();

        // Every cached entry must carry a String under "processId". Matching is exact and keeps
        // upload order.
        for (Map<String, Object> map : breakpointCache) {
            String id = (String) map.get("processId");
            if (id.equals(processId)) {
                breakpoints.add(map);
            }
        }

        return breakpoints;
    }

    /**
     * Synchronized on this debugger, not on the analyzer. Each call replays all cached entries for
     * the process again, because entries are not removed after use.
     */
    public synchronized void handleBreakpointCacheEvent(String processId)
    {
        List<Map<String, Object>> breakpoints = getBreakpoints(processId);

        if (breakpoints.isEmpty() || breakpoints.size() <= 0) {
            return;
        }

        for (Map<String, Object> map : breakpoints) {
            final String location = (String) map.get("location");
            // "breakWhen" may hold the enum itself or its name. Anything else leaves it null, and
            // an unknown name makes valueOf throw, which stops the replay.
            Object object = map.get("breakWhen");
            BreakWhen when = null;
            if (object != null && object instanceof BreakWhen) {
                when = (BreakWhen) object;
            }
            else if (object != null && object instanceof String) {
                when = BreakWhen.valueOf((String) object);
            }
            final String condExpression = (String) map
                    .get("condition");
            ConditionLanguage language = null;
            // The language is optional, but when present it must be the exact name of a
            // ConditionLanguage constant.
            if (map.get("conditionLanguage") != null) {
                language = ConditionLanguage.valueOf((String) map
                        .get("conditionLanguage"));
            }

            // Goes through the full per-template add, so results depend on which templates and
            // node definitions the analyzer holds when the event arrives.
            this.addBreakpoint(processId, location, when, condExpression, language);
        }
    }

    public void setStepping(boolean isStepping)
    {
        // The null check lets this run after close.
        if (coreDebugger != null) {
            coreDebugger.setStepping(isStepping);
        }
    }

    public boolean isExternalReference(final String activityInstanceId)
    {
        return coreDebugger.isExternalReference(activityInstanceId);
    }

    public List<ActivityDefinition> listActivityDefinitions(final String processName,
            final String appName, final String appVersion, final String moduleName,
            final String moduleVersion)
    {
        return coreDebugger.listActivityDefinitions(processName, appName, appVersion, moduleName,
                moduleVersion);
    }

    /**
     *  Gets the instance data of an activity.
     *
     * @param activityInstanceId
     *      activity instance id
     * 
     */
    public List<Variable> getProcessInstanceData(final String activityInstanceId)
    {
        return this.coreDebugger.getProcessInstanceData(activityInstanceId);
    }

    /**
     *  Handles the creation of a sub-process and adds a temporary
     *  breakpoint for the sub-process when stepping into it.
     * 
     *  @param task
     *      parent task
     *  @param process
     *      sub-process definition
     **/

    public void subProcessCreated(PmTask task, PmProcessDefinition process)
    {
        // The temporary breakpoint is added only when the parent task is being stepped into, so
        // the step stops inside the new sub-process. The task's stepping mark is then removed.
        if (this.coreDebugger.isSteppingInto(task)) {
            this.coreDebugger.addTemporaryBreakpoint(process);
            this.coreDebugger.removeStepping(task);
        }
    }

    /**
     * 
     *  Registers a process template for the specified process definition.
     * 
     */

    public void registerProcessTemplate(BxProcessDefinition proc)
    {
        coreDebugger.registerProcessTemplate(proc);
    }

    public boolean addAssertion(String processId, String location, String assertionExpression,
            ConditionLanguage conditionLanguage)
    {
        boolean ret = true;
        // Templates are refreshed first so assertions replayed for a newly registered process find
        // its templates.
        this.getProcessTemplates();
        List<ProcessTemplate> templates = modelAnalyzer.getProcessTemplates(processId);
        for (ProcessTemplate processTemplate : templates) {

            NodeDefinition nodeDefinition = modelAnalyzer.getNodeDefinition4Assertion(
                    processTemplate, location);
            // The check is on the location, not the node. The core debugger gets the location name
            // itself, not a definition key, and a null location adds nothing while leaving the
            // result true.
            if (location != null) {

                boolean added = coreDebugger.addAssertion(processTemplate.getProcessName(),
                        location, processTemplate.getAppName(), processTemplate.getAppVersion(),
                        processTemplate.getModuleName(), processTemplate.getModuleVersion(),
                        assertionExpression, conditionLanguage);

                // The model event also needs a node definition, so an assertion can exist in the
                // core debugger without one appearing in the model.
                if (added && nodeDefinition != null) {
                    modelAnalyzer.fireAssertionAdded(processTemplate, nodeDefinition,
                            assertionExpression, conditionLanguage);
                }

                ret = ret && added;
            }
        }
        return ret;
    }

    /**
     *  Removes an assertion.
     * 
     *  @param processId
     *      process ID
     *   @param location
     *      node name
     *  @return
     *      'true' when succeeded in removing the assertion
     **/

    public boolean removeAssertion(String processId, String location)
    {
        boolean ret = true;

        // Unlike adding, removal needs a resolved node and sends its definition key. Templates
        // without one are skipped and leave the result as it is.
        List<ProcessTemplate> templates = modelAnalyzer.getProcessTemplates(processId);
        for (ProcessTemplate processTemplate : templates) {
            NodeDefinition nodeDefinition = modelAnalyzer.getNodeDefinition4Assertion(
                    processTemplate, location);
            if (nodeDefinition != null) {
                boolean removed = coreDebugger.removeAssertion(processTemplate.getProcessName(),
                        nodeDefinition.getActivityDefinition().getDefinitionKey(),
                        processTemplate.getAppName(), processTemplate.getAppVersion(),
                        processTemplate.getModuleName(), processTemplate.getModuleVersion());

                if (removed) {
                    modelAnalyzer.fireAssertionRemoved(processTemplate, nodeDefinition);
                }
                ret = ret && removed;
            }

        }

        return ret;
    }

    protected List<Map<String, Object>> getAssertions(String processId)
    {
        List<Map<String, Object>> assertions = new ArrayList<Map<String, Object>>();

        // Assertion maps use the lowercase key "processid", and every entry must carry it as a
        // String.
        for (Map<String, Object> map : assertionCache) {
            String id = (String) map.get("processid");
            if (id.equals(processId)) {
                assertions.add(map);
            }
        }

        return assertions;
    }

    /**
     * Like the breakpoint replay, this runs every cached assertion for the process again on each
     * call.
     */
    public synchronized void handleAssertionCacheEvent(String processId)
    {
        List<Map<String, Object>> assertions = getAssertions(processId);

        if (assertions.isEmpty() || assertions.size() <= 0) {
            return;
        }

        for (Map<String, Object> map : assertions) {
            final String location = (String) map.get("location");
            // "lang" must be present and must name a ConditionLanguage constant, or the replay
            // throws at this entry.
            ConditionLanguage lang = ConditionLanguage.valueOf((String) map
                    .get("lang"));
            final String expression = (String) map
                    .get("expression");

            this.addAssertion(processId, location, expression, lang);
        }
    }

    /**
     *  Uploads all assertions in the process template.
     * 
     *  @param assertionList
     *      a list of assertion information maps
     *      <br> (lang: condition language,
     *      <br>expression: expression,
     *      <br>location: node name,
     *      <br>processid: process ID)
     **/

    public void uploadAssertions(final List assertionList)
    {
        // Non-map entries are ignored and maps are appended without duplicate checks.
        for (Object obj : assertionList) {
            if (obj instanceof Map) {
                assertionCache.add((Map<String, Object>) obj);
            }
        }
    }

    public boolean getTesterFlag()
    {
        // Tester state lives in the core debugger. This method and the two after it only forward
        // to it.
        return coreDebugger.getTesterFlag();
    }

    public void addTesterFlag(boolean flag)
    {
        coreDebugger.setTesterFlag(flag);
    }

    public List<AssertionResult> listReports()
    {
        return coreDebugger.listReports();
    }
}
