/*
 * Lets the model analyzer call back into the process debugger. ModelAnalyzer's
 * uploadNodeDefinitions uses the breakpoint methods to move breakpoints onto new nodes,
 * fireProcessThreadCreated calls getProcessTemplates to refresh its templates, and getVariables is
 * read when an instance ends.
 */
package com.tibco.bx.debug.api;

import com.tibco.bx.debug.model.common.ProcessTemplate;
import com.tibco.bx.debug.model.common.ProcessVariable;
import com.tibco.bx.debug.model.definition.NodeDefinition;

import java.util.List;

/**
 * The debugging operations of the process debugger that the model analyzer calls.
 */
public interface IDebugger {

	List<ProcessTemplate> getProcessTemplates();

	void addBreakpoint(ProcessTemplate template, NodeDefinition nodeDefinition, BreakWhen when,
			String expression, ConditionLanguage language);

	void removeBreakpoint(ProcessTemplate template, NodeDefinition oldNode, BreakWhen when);

	void setBreakpointEnabled(ProcessTemplate template, NodeDefinition nodeDefinition,
			BreakWhen when, boolean isEnabled);

	List<ProcessVariable> getVariables(String instanceId);
}
