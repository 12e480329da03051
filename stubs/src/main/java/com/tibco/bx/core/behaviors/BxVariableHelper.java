// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.bx.core.behaviors;

import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.PmProcessInstance;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.PmWorkUnit;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.attr.PmAttribute;
import com.tibco.pvm.dataexch.bpel.PmxBpelDataEnvManager;

import java.util.HashMap;
import java.util.Map;

// Variables are the data attributes of the root task and of scope tasks; inner ones hide outer ones.
public class BxVariableHelper {

	private static final String XSD = "http://www.w3.org/2001/XMLSchema";

	/** Writes the variable that the work unit, or its nearest enclosing task, declares. */
	public static void update(PmContext context, String variableName, Object variableValue, PmWorkUnit workUnit) {
		PmAttribute variable = find(context, variableName, workUnit);
		if (variable == null) {
			throw new IllegalArgumentException("No variable " + variableName + " in " + workUnit.getName(context));
		}
		Object value = variableValue;
		// XML-typed variables hold DOM nodes, so their text is parsed
		if (value instanceof String && !XSD.equals(variable.getDataType().getTypeName().getSpace())) {
			try {
				value = PmxBpelDataEnvManager.getDataEnv(context, workUnit).getDefaultSerializer()
						.deserializeNode((String) value);
			} catch (Exception e) {
				throw new IllegalArgumentException("Not XML for " + variableName + ": " + value, e);
			}
		}
		variable.setValue(value);
	}

	/** The values of the variables the work unit sees, by name. */
	public static Map<String, Object> getVariables(PmContext context, PmWorkUnit workUnit) {
		Map<String, Object> variables = new HashMap<String, Object>();
		for (PmTask task = start(context, workUnit); task != null; task = task.getParent(context)) {
			for (PmAttribute attribute : task.getAttributes(context, PmObject.DATA)) {
				variables.putIfAbsent(attribute.getName(), attribute.getValue());
			}
		}
		return variables;
	}

	private static PmAttribute find(PmContext context, String name, PmWorkUnit workUnit) {
		for (PmTask task = start(context, workUnit); task != null; task = task.getParent(context)) {
			for (PmAttribute attribute : task.getAttributes(context, PmObject.DATA)) {
				if (attribute.getName().equals(name)) {
					return attribute;
				}
			}
		}
		return null;
	}

	private static PmTask start(PmContext context, PmWorkUnit workUnit) {
		if (workUnit instanceof PmProcessInstance) {
			return ((PmProcessInstance) workUnit).getRootTask(context);
		}
		return workUnit instanceof PmTask ? (PmTask) workUnit : null;
	}
}
