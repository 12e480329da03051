/*
 * Builds JMX open-data tables, made of CompositeData rows, that describe debugger events and
 * listings: breakpoint hits, process templates, instance life cycles, activities, links,
 * variables, job links and assertion results. It also reads one such table back into
 * NodeDefinition objects. The constructor builds every row and table type once, through the
 * private setup methods, into fields that the create methods only read. Each create method copies
 * model getters into a map keyed by item name, wraps it as a row of the matching type and puts it
 * into a new table, whose index items form each row's key. Absent values are written as the string
 * "__null__", which getNodeDefinitions in turn reads as "no parent".
 */
package com.tibco.bx.debug;

import com.tibco.bx.BxLogger;
import com.tibco.bx.api.monitor.BxLinkInfo;
import com.tibco.bx.core.BxMessageBundle;
import com.tibco.bx.core.behaviors.BxState;
import com.tibco.bx.core.faults.BxException;
import com.tibco.bx.debug.api.BreakWhen;
import com.tibco.bx.debug.model.common.ProcessContainer;
import com.tibco.bx.debug.model.common.ProcessInstance;
import com.tibco.bx.debug.model.common.ProcessLink;
import com.tibco.bx.debug.model.common.ProcessTemplate;
import com.tibco.bx.debug.model.common.ProcessVariable;
import com.tibco.bx.debug.model.common.ProcessVisibleNode;
import com.tibco.bx.debug.model.definition.NodeDefinition;
import com.tibco.bx.debug.model.instance.Variable;
import com.tibco.bx.debug.model.test.AssertionResult;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularData;
import javax.management.openmbean.TabularDataSupport;
import javax.management.openmbean.TabularType;

public class JmxDataClosure {

    /**
     * Each CompositeType below is one row layout and the TabularType beside it is the table built
     * over it. Both are set once, by the setup method for that pair, and one or both stay null if
     * that setup failed.
     */
    private TabularType  listProcessTemplatesTabType;
    private CompositeType  listProcessTemplatesRowType;
    private CompositeType  templateNotificationRowType;
    private TabularType  templateNotificationTabType;
    private TabularType linkTabType;
    private CompositeType linkRowType;
    private CompositeType listVariablesRowType;
    private TabularType listVariablesTabType;
    private CompositeType  breakpointNotificationRowType;
    private TabularType  breakpointNotificationTabType;
    private CompositeType lifeCycleNotificationRowType;
    private TabularType lifeCycleNotificationTabType;
    private CompositeType  activityNotificationRowType;
    private TabularType  activityNotificationTabType;
    private CompositeType  listActivitiesRowType;
    private TabularType  listActivitiesTabType;
    private CompositeType listJobLinkRowType;
	private TabularType listJobLinkTabType;
	private TabularType listAssertionInfoTabType;
	private CompositeType listAssertionInfoRowType;

	// logger for use in this class
	private BxLogger LOG;

    /**
     * LOG is assigned before any setup call because each setup method logs through it when its
     * types cannot be built. The setup calls are independent of each other, as each writes only
     * its own pair of fields. A failure is logged, not thrown, so construction goes on past a type
     * that could not be built.
     */
    public JmxDataClosure(final BxLogger lg) {
    	LOG = lg;
        setupListVariables();
        setupLinkNotification();
        setupListProcessTemplates();
        setupTemplateNotification();
        setupBreakpointNotification();
        setupLifeCycleNotification();
        setupActivityNotification();
        setupListActivities();
        setupJobLinkList();
        setupAssertionReports();
    }

	/**
	 * Builds a one-row table for a node stopped at a breakpoint, keyed by processInstanceId and
	 * instanceId. processNode needs a non-null process instance, and breakWhen must be non-null
	 * since toString is called on it. An OpenDataException from the row goes to the caller as is,
	 * unlike in the list builders below, which wrap it.
	 */
	TabularData createBreakpointNotificationData(
            final ProcessVisibleNode processNode,
            final BreakWhen breakWhen,
            final String expr)
            throws OpenDataException {
        TabularData result = new TabularDataSupport(breakpointNotificationTabType);
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("processInstanceId", processNode.getProcessInstance().getInstanceId());
        row.put("activityId", processNode.getIndex());
        row.put("instanceId", processNode.getInstanceId());
        row.put("name", processNode.getName());
        row.put("breakWhen", breakWhen.toString());
        row.put("breakpointExpression", expr);
        // The "skipped" item compares, with ==, the node's state against the state
        // BxState.State.findName returns for the code 5001; createActivityNotificationData makes
        // the same test.
        boolean isSkipped = processNode.getState() == BxState.State.findName((short) 5001);
        row.put("skipped", isSkipped);
        CompositeData value = new CompositeDataSupport(breakpointNotificationRowType, row);
        result.put(value);
        return result;
    }

    /**
     * Builds a one-row table announcing a template with the given status. The key is name,
     * moduleName and moduleVersion, so processId does not take part in it.
     */
    TabularData createTemplateNotificationData(
    		final ProcessTemplate processTemplate, final int status)
            throws OpenDataException {
        TabularData result = new TabularDataSupport(templateNotificationTabType);
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("processId", processTemplate.getProcessId());
        row.put("name", processTemplate.getProcessName());
        row.put("moduleName", processTemplate.getModuleName());
        row.put("moduleVersion", processTemplate.getModuleVersion());
        row.put("status", status);
        // An OpenDataException while building the row is rethrown as BxException with
        // DATA_SETUP_FAILURE, passing the exception's cause as the message argument and the
        // exception itself as the cause.
        try {
            CompositeData value = new CompositeDataSupport(templateNotificationRowType, row);
            result.put(value);
        } catch (OpenDataException e) {
            throw new BxException(BxMessageBundle.DATA_SETUP_FAILURE, new Object[] {e.getCause()}, e, null, null, null);
        }
        return result;
    }

    /**
     * Builds a one-row table for a process instance's life cycle event, keyed by processInstanceId
     * and state. The three values that may be absent here (module name, parent activity id and
     * parent instance id) are each written as "__null__" rather than null.
     */
    TabularData createLifeCycleNotificationData(
    		final ProcessInstance processInstance,
    		final String state,
    		String parentActivityId)
            throws OpenDataException {

        TabularData result = new TabularDataSupport(lifeCycleNotificationTabType);
        Map row = new HashMap();
        row.put("processInstanceId", processInstance.getInstanceId());
        row.put("name", processInstance.getName());
        row.put("processId", processInstance.getIndex());
        row.put("state", processInstance.getState());
        // Without a template, "moduleName" is "__null__": the row type needs every item present.
        if (processInstance.getProcessTemplate() != null) {
        	row.put("moduleName", processInstance.getProcessTemplate().getModuleName());
        } else {
        	row.put("moduleName", "__null__");
        }
        ProcessContainer parent = processInstance.getParent();
        // "starter" is true exactly when the instance has no parent container; the same parent
        // reference then decides parentInstanceId below.
        row.put("starter", parent == null);
        //parentActivityId can be null (signifying no parent)
        if(parentActivityId == null){
        	// Reassigning the parameter keeps null out of the row. For example, a call with
        	// parentActivityId null yields the item "__null__".
        	parentActivityId = "__null__";
        }
        row.put("parentActivityId", parentActivityId);
        String parentInstanceId = "__null__";
        if(parent != null){
        	parentInstanceId = parent.getInstanceId();
        }
        row.put("parentInstanceId", parentInstanceId);
        CompositeData value = new CompositeDataSupport(lifeCycleNotificationRowType, row);
        result.put(value);
        return result;
    }

    /**
     * Builds a one-row table for an activity's status change, keyed by processInstanceId and
     * instanceId. status is boxed into the INTEGER item, and the row carries both the derived
     * "skipped" flag and the raw state.
     */
    TabularData createActivityNotificationData(
            final ProcessVisibleNode processNode,
            final int status)
            throws OpenDataException {

        TabularData result = new TabularDataSupport(activityNotificationTabType);
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("processInstanceId", processNode.getProcessInstance().getInstanceId());
        row.put("status", status);
        boolean isSkipped = processNode.getState() == BxState.State.findName((short) 5001);
        row.put("skipped", isSkipped);
        row.put("activityType", processNode.getType());
        row.put("state", processNode.getState());
        row.put("instanceId", processNode.getInstanceId());
        row.put("name", processNode.getName());
        // A node without an index gets "__null__" as its activityId.
        String xpdlId = processNode.getIndex();
        if (xpdlId == null) {
            xpdlId = "__null__";
        }
        row.put("activityId", xpdlId);

        // The parent's instance id is reported only when the parent is itself a
        // ProcessVisibleNode. A parent of any other kind, or no parent, gives "__null__".
        ProcessContainer parent = processNode.getParent();
        String parentInstanceId = (parent == null || !(parent instanceof ProcessVisibleNode))
                ? "__null__" : parent.getInstanceId();

        row.put("parentInstanceId", parentInstanceId);
        CompositeData value = new CompositeDataSupport(activityNotificationRowType, row);
        result.put(value);
        return result;
    }

    /**
     * Builds a link notification table for the given link
     */
    TabularData createLinkNotificationData(final ProcessLink link) throws OpenDataException {
        // Creates the empty table and lets the two-argument overload add the single row.
        TabularData result = new TabularDataSupport(linkTabType);
        createLinkNotificationData(link, result);
        return result;
    }

    /**
     * Adds one row for link to a table the caller supplies, which must be of linkTabType so the
     * row fits. Callers can gather several links into one table, as long as no two share
     * instanceId, name and processInstanceId, the table's key. The link's process instance and
     * both end nodes must be non-null.
     */
    void createLinkNotificationData(final ProcessLink link, final TabularData result) throws OpenDataException {
        Map<String, String> row = new HashMap<String, String>();
        // A link without an index gets "__null__" as linkId. The other items are put as their
        // getters return them.
        row.put("linkId", link.getIndex() == null ? "__null__" : link.getIndex());
        row.put("name", link.getName());
        row.put("instanceId", link.getInstanceId());
        row.put("processInstanceId", link.getProcessInstance().getInstanceId());
        ProcessVisibleNode fromTask = link.getFrom();
        row.put("fromId", fromTask.getInstanceId());
        row.put("fromTask", fromTask.getName());
        ProcessVisibleNode toTask = link.getTo();
        row.put("toId", toTask.getInstanceId());
        row.put("toTask", toTask.getName());
        CompositeData value = new CompositeDataSupport(linkRowType, row);
        result.put(value);
    }

    /**
     * Called with a list of process variables as input and builds a table
     * filled with process variable info and returns them to the debugger
     */
	TabularData createVariableData(final List<ProcessVariable> list) {
        // Each variable becomes one row. The table is keyed by variableId, which is filled with
        // the variable's name, so two variables with the same name make result.put throw
        // KeyAlreadyExistsException. list must not be null, and every variable needs a parent.
        TabularData result = new TabularDataSupport(listVariablesTabType);
        Map<String, Object> row = new HashMap<String, Object>();
        for (ProcessVariable variable : list) {
            row.put("variableId", variable.getName());
            row.put("name", variable.getName());
            row.put("namespace", variable.getNamespace());
            row.put("type", variable.getType());
            row.put("parentInstanceId", variable.getParent().getInstanceId());
            Object value = variable.getValue();
            // A null value is sent as "__null__". Any other value goes in as is, and since the row
            // type declares "value" as STRING, a value of another class makes CompositeDataSupport
            // throw OpenDataException, which is rethrown as BxException.
            row.put("value", value == null ? "__null__" : value);
            try {
                CompositeData cd = new CompositeDataSupport(listVariablesRowType, row);
                result.put(cd);
            } catch (OpenDataException e) {
                throw new BxException(BxMessageBundle.DATA_SETUP_FAILURE, new Object[] {e.getCause()}, e, null, null, null);
            }
            // The map is refilled with the same six keys for each variable; clearing drops the
            // previous variable's values before the next pass.
            row.clear();
        }

        return result;
    }

    /**
     * Called with a list of job's variables as input and builds a table
     * filled with variable info and returns them to the debugger
     */
	TabularData createJobVariableData(final List<Variable> list) {
        // Uses the same row layout and table as createVariableData, but parentInstanceId comes
        // from getParentId. A null list gives an empty table, and null elements are skipped.
        TabularData result = new TabularDataSupport(listVariablesTabType);
        if ( list != null ) {
        	Map<String, Object> row = new HashMap<String, Object>();
        for (Variable variable : list) {
        	if ( variable != null ) {
        		row.put("variableId", variable.getName());
        		row.put("name", variable.getName());
        		row.put("namespace", variable.getNamespace());
        		row.put("type", variable.getType());
        		row.put("parentInstanceId", variable.getParentId());
	            Object value = variable.getValue();
            row.put("value", value == null ? "__null__" : value);
            try {
                CompositeData cd = new CompositeDataSupport(listVariablesRowType, row);
                result.put(cd);
            } catch (OpenDataException e) {
                throw new BxException(BxMessageBundle.DATA_SETUP_FAILURE, new Object[] {e.getCause()}, e, null, null, null);
            }
            row.clear();
        }
		}
        }
        return result;
    }

    /**
     * Called with a list of job's links as input and builds a table
     * filled with link info and returns them to the debugger
     */
    TabularData createJobLinkData(final List<BxLinkInfo> list) {
        // The table is keyed by linkId, taken from each link info's internal id, so those ids must
        // be distinct. A null list yields an empty table, but elements are not checked for null.
        TabularData result = new TabularDataSupport(listJobLinkTabType);
        Map<String, String> row = new HashMap<String, String>();
	    if ( list != null ) {
        for (BxLinkInfo linkInfo : list) {
        		row.put("linkId", linkInfo.getInternalId());
        		row.put("name", linkInfo.getName());
        		// linkInstanceToken takes getNextName, while fromId and toId take the prior and
        		// next step.
        		row.put("linkInstanceToken", linkInfo.getNextName());
	        	row.put("fromId", linkInfo.getPriorStep());
    	    	row.put("toId", linkInfo.getNextStep());
            try {
                CompositeData cd = new CompositeDataSupport(listJobLinkRowType, row);
                result.put(cd);
            } catch (OpenDataException e) {
                throw new BxException(BxMessageBundle.DATA_SETUP_FAILURE, new Object[] {e.getCause()}, e, null, null, null);
            }
            row.clear();
        }
		}
        return result;
    }

    /**
     * Lists templates as rows keyed by name, moduleName and moduleVersion. Two templates agreeing
     * on all three clash, and result.put throws KeyAlreadyExistsException. Unlike the notification
     * table, there is no status item. list must not be null.
     */
    TabularData createProcessTemplateData(final List<ProcessTemplate> list) {
        TabularData result = new TabularDataSupport(listProcessTemplatesTabType);
        Map<String, String> row = new HashMap<String, String>();
        for (ProcessTemplate procTemp : list) {
            row.put("processId", procTemp.getProcessId());
            row.put("name", procTemp.getProcessName());
            row.put("moduleName", procTemp.getModuleName());
            row.put("moduleVersion", procTemp.getModuleVersion());
            try {
                CompositeData value = new CompositeDataSupport(listProcessTemplatesRowType, row);
                result.put(value);
            } catch (OpenDataException e) {
                throw new BxException(BxMessageBundle.DATA_SETUP_FAILURE, new Object[] {e.getCause()}, e, null, null, null);
            }
            row.clear();
        }
        return result;
    }

    /**
     * Writes one row per node, keyed by instanceId. Every node needs a non-null parent, whose
     * instance id fills parentInstanceId. Index, state and name go in as returned, with no
     * "__null__" substitution.
     */
    TabularData createActivitiesData(final List<ProcessVisibleNode> list) {
        TabularData result = new TabularDataSupport(listActivitiesTabType);
        Map<String, String> row = new HashMap<String, String>();
        for (ProcessVisibleNode node : list) {
            row.put("activityId", node.getIndex());
            row.put("instanceId", node.getInstanceId());
            row.put("name", node.getName());
            row.put("state", node.getState());
            row.put("parentInstanceId", node.getParent().getInstanceId());
            try {
                CompositeData value = new CompositeDataSupport(listActivitiesRowType, row);
                result.put(value);
            } catch (OpenDataException e) {
            	throw new BxException(BxMessageBundle.DATA_SETUP_FAILURE, new Object[] {e.getCause()}, e, null, null, null);
            }
            row.clear();
        }
        return result;
    }

    /**
     * Called with a list of assertion report infos as input and builds a
     * table filled with the assertion report and returns them to the
     * debugger
     */
    TabularData createAssertionReportData(final List<AssertionResult> infoList) {
        // Rows are keyed by instanceId, name and assertionName, which hold the process instance
        // id, the process name and the asserted activity name. Each activity can therefore appear
        // once per instance in one table. The list must not be null.
        TabularData result = new TabularDataSupport(listAssertionInfoTabType);
        Map<String, String> row = new HashMap<String, String>();
        for (AssertionResult info : infoList) {
            row.put("instanceId", info.getInstanceId());
            row.put("name", info.getProcessName());
            row.put("assertionName", info.getActivityName());
            row.put("assertionStatus", info.getStatus());
            row.put("assertionMessage", info.getMessage());
            try {
                CompositeData value = new CompositeDataSupport(listAssertionInfoRowType, row);
                result.put(value);
            } catch (OpenDataException e) {
                throw new BxException(BxMessageBundle.DATA_SETUP_FAILURE, new Object[] {e.getCause()}, e, null, null, null);
            }
            row.clear();
        }
        return result;
    }


    /**
     * Reads a table of activity definitions back into a map from activityId to NodeDefinition,
     * each linked to its parent's definition. Every row must carry the items activityId, name,
     * canStepInto, canStepOut, activityType and parentActivityId. The two flags are unboxed, so
     * they must be non-null Booleans. The unchecked cast holds because a TabularData's values are
     * its CompositeData rows.
     */
    @SuppressWarnings("unchecked")
	public Map<String, NodeDefinition> getNodeDefinitions(final TabularData tabularData) {
        Collection<CompositeData> values = (Collection<CompositeData>) tabularData.values();

        Map<String, NodeDefinition> nodeMap = new HashMap<String, NodeDefinition>();

        // parentMap keeps each child's parent activityId until every node exists, since a parent
        // row may be read after its child's.
        Map<String, String> parentMap = new HashMap<String, String>();


        Iterator<CompositeData> iter = values.iterator();
        while (iter.hasNext()) {
            CompositeData cd = iter.next();
            String index = (String) cd.get("activityId");
            String activityName = (String) cd.get("name");
            boolean canStepInto = (Boolean) cd.get("canStepInto");
            boolean canStepOut = (Boolean) cd.get("canStepOut");
            String type = (String) cd.get("activityType");
            String parentId = (String) cd.get("parentActivityId");
            // "__null__" marks a top-level activity, which gets no parentMap entry and so no
            // parent definition.
            if (!"__null__".equals(parentId))
                {parentMap.put(index, parentId);}

            NodeDefinition nodeDefinition = new NodeDefinition();
            nodeDefinition.setIndex(index);
            nodeDefinition.setCanStepInto(canStepInto);
            nodeDefinition.setCanStepOut(canStepOut);
            nodeDefinition.setType(type);
            nodeDefinition.setActivityName(activityName);
            // A repeated activityId replaces the earlier definition, so the last row read wins.
            nodeMap.put(index, nodeDefinition);
        }

        // The second pass links each definition to its parent's. For example, rows A (parent
        // "__null__") and B (parent "A") give {A: no parent, B: parent is A's definition}. A
        // parent id with no row of its own makes nodeMap.get return null, which is then passed to
        // setParentDefinition.
        for (String activityId : nodeMap.keySet()) {
            NodeDefinition nodeDefinition = nodeMap.get(activityId);
            String parentId = parentMap.get(activityId);

            if(parentId != null){
            	NodeDefinition parent = nodeMap.get(parentId);
            	nodeDefinition.setParentDefinition(parent);
            }
        }

        return nodeMap;
    }

    /*
     * ProcessTemplateList - Header and Item info
     */
    private void setupListProcessTemplates() {
        // The item names, descriptions and types below are parallel arrays, matched by position
        // into the row type.
        String typeName = "processTemplates";
        String typeDescription = "list process template info";
        // Define Item names
        String[] itemNames = {"name", "processId", "moduleName", "moduleVersion"};
        // Describe Items
        String[] itemDescriptions = {"process template name", "process template identifier", "module name", "module version"};
        // type of Items
        OpenType[] itemTypes = {SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING};

        // If either constructor rejects its arguments, the OpenDataException is logged with
        // DATA_SETUP_FAILURE and not rethrown. The row type may then be set while the table type
        // stays null.
        try {
            listProcessTemplatesRowType = new CompositeType(typeName, typeDescription, itemNames, itemDescriptions, itemTypes);
            // The index names must all be item names of the row type. Here name, moduleName and
            // moduleVersion form the key that createProcessTemplateData relies on.
            listProcessTemplatesTabType =
                new TabularType("listProcessTemplates",
                    "List info regarding each process template",
                    listProcessTemplatesRowType,
                    new String[] {"name", "moduleName", "moduleVersion"});
        } catch (OpenDataException e) {
            LOG.error(BxMessageBundle.DATA_SETUP_FAILURE, null, null, e);
        }
    }

    /*
     * Template Notification - Header and Item info
     */
    private void setupTemplateNotification() {
        String typeName = "processTemplateNotification";
        String typeDescription = "process template notification";
        // Define Item names
        String[] itemNames = {"name", "processId", "moduleName", "moduleVersion", "status"};
        // Describe Items
        String[] itemDescriptions = {"process template name", "process template identifier", "module name", "module version", "status"};
        // type of Items
        OpenType[] itemTypes = {SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.INTEGER};

        try {
            // Same key as the template list. The extra status item is INTEGER, matching the int
            // that createTemplateNotificationData boxes into the row.
            templateNotificationRowType = new CompositeType(typeName, typeDescription, itemNames, itemDescriptions, itemTypes);
            templateNotificationTabType =
                new TabularType("processTemplateNotification",
                    "process template notification",
                    templateNotificationRowType,
                    new String[] {"name", "moduleName", "moduleVersion"});
        } catch (OpenDataException e) {
            LOG.error(BxMessageBundle.DATA_SETUP_FAILURE, null, null, e);
        }
    }

    /*
     * Link Notification - Header and Item info
     */
    private void setupLinkNotification() {
        String typeName = "link instance";
        String typeDescription = "list link instance info";
        // Define Item names
        String[] itemNames =
            {"linkId", "instanceId", "name", "processInstanceId", "fromId", "fromTask", "toId", "toTask"};
        // Describe Items
        String[] itemDescriptions =
            {"link identifier", "link instance identifier", "link name", "process instance identifier",
                "from identifier", "from name", "to identifier", "to name"};
        // type of Items
        OpenType[] itemTypes =
            {SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING,
                SimpleType.STRING, SimpleType.STRING};

        try {
            linkRowType = new CompositeType(typeName, typeDescription, itemNames, itemDescriptions, itemTypes);
            // The key is instanceId, name and processInstanceId. All eight items are strings,
            // matching the String-valued map that createLinkNotificationData fills.
            linkTabType =
                new TabularType("linkNotification", "List info regarding each link instance", linkRowType, new String[] {
                    "instanceId", "name", "processInstanceId"});
        } catch (OpenDataException e) {
            LOG.error(BxMessageBundle.DATA_SETUP_FAILURE, null, null, e);
        }
    }

    /*
     * Variable Notification - Header and Item info
     */
    private void setupListVariables() {
        String typeName = "variable";
        String typeDescription = "list variable info";
        // Define Item names
        String[] itemNames = {"variableId", "name", "namespace", "type", "value", "parentInstanceId"};
        // Describe Items
        String[] itemDescriptions =
            {"variable identifier", "variable name", "namespace", "data type", "variable value", "parent instance id"};
        // type of Items
        OpenType[] itemTypes =
            {
                SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, 
                SimpleType.STRING, SimpleType.STRING};

        try {
            // "variableId" alone is the key. Every item, value included, is STRING, so both
            // variable builders need String values or "__null__".
            listVariablesRowType = new CompositeType(typeName, typeDescription, itemNames, itemDescriptions, itemTypes);
            listVariablesTabType =
                new TabularType(
                    "listVariables", "List info regarding each variable", listVariablesRowType, new String[] {
                        "variableId"});
        } catch (OpenDataException e) {
            LOG.error(BxMessageBundle.DATA_SETUP_FAILURE, null, null, e);
        }
    }

    /*
     * Breakpoint Notification - Header and Item info
     */
    private void setupBreakpointNotification() {
        String typeName = "breakpointNotification";
        String typeDescription = "breakpoint notification";
        // Define Item names
        String[] itemNames =
            {"processInstanceId", "activityId", "instanceId", "name", "breakWhen", "breakpointExpression", "skipped"};
        // Describe Items
        String[] itemDescriptions =
            {"process instance identifier", "activity identifier", "activity instance identifier", "activity name",
                "break when", "condition breakpoint expression", "skipped?"};
        // type of Items
        OpenType[] itemTypes =
            {
                SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, 
                SimpleType.STRING, SimpleType.STRING, SimpleType.BOOLEAN};

        try {
            // "skipped" is the only BOOLEAN item. The key is processInstanceId plus instanceId, so
            // one table holds at most one row per activity instance of a process instance.
            breakpointNotificationRowType =
                new CompositeType(typeName, typeDescription, itemNames, itemDescriptions, itemTypes);
            breakpointNotificationTabType =
                new TabularType(
                    "breakpointNotification",
                    "breakpoint notification",
                    breakpointNotificationRowType,
                    new String[] {"processInstanceId", "instanceId"});
        } catch (OpenDataException e) {
            LOG.error(BxMessageBundle.DATA_SETUP_FAILURE, null, null, e);
        }
    }

    /*
     * Life Cycle Notification - Header and Item info
     */
    private void setupLifeCycleNotification() {
        String typeName = "lifeCycleNotification";
        String typeDescription = "life cycle notification";
        // Define Item names
        String[] itemNames =
            {"processInstanceId", "moduleName", "processId", "name", "starter", "state", "parentActivityId", "parentInstanceId"};
        // Describe Items
        String[] itemDescriptions =
            {"process instance identifier", "module name", "process id", "process name", "starter", "process state", "parentActivity id", "parentInstance id"};
        // type of Items
        OpenType[] itemTypes =
            {
                SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, 
                SimpleType.BOOLEAN, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING};

        try {
            // "starter" is BOOLEAN. The key is processInstanceId plus state, so a table could hold
            // one row per state of an instance.
            lifeCycleNotificationRowType =
                new CompositeType(typeName, typeDescription, itemNames, itemDescriptions, itemTypes);
            lifeCycleNotificationTabType =
                new TabularType(
                    "lifeCycleNotification", "life cycle notification", lifeCycleNotificationRowType, new String[] {
                        "processInstanceId", "state"});
        } catch (OpenDataException e) {
            LOG.error(BxMessageBundle.DATA_SETUP_FAILURE, null, null, e);
        }
    }

    /*
     * Activity Notification - Header and Item info
     */
    private void setupActivityNotification() {
        String typeName = "activityNotification";
        String typeDescription = "activity notification";
        // Define Item names
        String[] itemNames =
            {"processInstanceId", "activityId", "instanceId", "name", "status", "skipped", "activityType",
                "parentInstanceId", "state"};
        // Describe Items
        String[] itemDescriptions =
            {
                "process instance identifier", "activity identifier", "activity instance identifier",
                "activity name", "status", "isSkipped", "activity type", "parent instance identifier",
                "activty state"};
        // type of Items
        OpenType[] itemTypes =
            {
                SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING,
                SimpleType.INTEGER, SimpleType.BOOLEAN, SimpleType.STRING,
                SimpleType.STRING, SimpleType.STRING};

        try {
            // Of the nine items, status is INTEGER and skipped is BOOLEAN. Item order here need
            // not match the order of puts, because CompositeDataSupport matches values to items by
            // name.
            activityNotificationRowType =
                new CompositeType(typeName, typeDescription, itemNames, itemDescriptions, itemTypes);
            activityNotificationTabType =
                new TabularType(
                    "activityNotification",
                    "activity notification",
                    activityNotificationRowType,
                    new String[] {"processInstanceId", "instanceId"});
        } catch (OpenDataException e) {
            LOG.error(BxMessageBundle.DATA_SETUP_FAILURE, null, null, e);
        }
    }

    /*
     * ListActivity List - Header and Item Info
     */
    private void setupListActivities() {
        String typeName = "activityInfo";
        String typeDescription = "list activity info";
        // Define Item names
        String[] itemNames = {"activityId", "instanceId", "name", "state", "parentInstanceId"};
        // Describe Items
        String[] itemDescriptions = {"activity identifier", "activity instance identifier", "activity name", "activty state", "parent instance identifier"};
        // type of Items
        OpenType[] itemTypes = {SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING};

        try {
            // instanceId alone is the key, so createActivitiesData needs distinct instance ids
            // across its list.
            listActivitiesRowType = new CompositeType(typeName, typeDescription, itemNames, itemDescriptions, itemTypes);
            listActivitiesTabType =
                new TabularType("listActivities",
                    "List Info regarding each activity instance",
                    listActivitiesRowType,
                    new String[] {"instanceId"});
        } catch (OpenDataException e) {
            LOG.error(BxMessageBundle.DATA_SETUP_FAILURE, null, null, e);
        }
    }

    /*
     * Joblink List - Header and Item Info
     */
    private void setupJobLinkList() {
        String typeName = "linkInfo";
        String typeDescription = "list JobLink info";
        // Define Item names
        String[] itemNames = {"linkId", "name", "fromId", "toId", "linkInstanceToken"};
        // Describe Items
        String[] itemDescriptions = {"joblink identifier", "joblink instance identifier", "joblink name", "joblink state", "joblink instance identifier"};
        // type of Items
        OpenType[] itemTypes = {SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING};

        try {
            // linkId alone is the key, which createJobLinkData fills from each link info's
            // internal id.
            listJobLinkRowType = new CompositeType(typeName, typeDescription, itemNames, itemDescriptions, itemTypes);
            listJobLinkTabType =
                new TabularType("listJobLink",
                    "List Info regarding each joblink instance",
                    listJobLinkRowType,
                    new String[] { "linkId" });
        } catch (OpenDataException e) {
            LOG.error(BxMessageBundle.DATA_SETUP_FAILURE, null, null, e);
        }
    }

    /**
     * Builds the row and table types for assertion reports, all five items strings. Like the other
     * setup methods, it logs rather than throws when a type cannot be built.
     */
    private void setupAssertionReports() {
        String typeName = "assertionReports";
        String typeDescription = "list assertion reports";
        // Define Item names
        String[] itemNames = {"instanceId", "name", "assertionName", "assertionStatus", "assertionMessage"};
        // Describe Items
        String[] itemDescriptions =
                { "process instance id", "process name", "asserted activity name", "assertion status",
                        "assertion message" };
        // type of Items
        OpenType[] itemTypes =
                { SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING };

        try {
            listAssertionInfoRowType = new CompositeType(typeName, typeDescription, itemNames, itemDescriptions, itemTypes);
            // The key is instanceId, name and assertionName, the three identifying items that
            // createAssertionReportData fills from each result.
            listAssertionInfoTabType =
                new TabularType("listAssertionReports",
                    "List report regarding each process instance",
                    listAssertionInfoRowType,
                    new String[] { "instanceId", "name", "assertionName" });
        } catch (OpenDataException e) {
            LOG.error(BxMessageBundle.DATA_SETUP_FAILURE, null, null, e);
        }
    }

}
