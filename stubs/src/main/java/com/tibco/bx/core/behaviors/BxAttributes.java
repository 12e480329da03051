// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.bx.core.behaviors;

import com.tibco.pvm.api.PmObject;
import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.attr.PmAttribute;

// The engine's own attributes of its objects (attributes without a data type).
public class BxAttributes {

	public static final BxAttributes EMF_ID = new BxAttributes("EMF_ID");
	public static final BxAttributes XPDL_ID = new BxAttributes("XPDL_ID");
	public static final BxAttributes APP_NAME = new BxAttributes("APP_NAME");
	public static final BxAttributes APP_VERSION = new BxAttributes("APP_VERSION");
	public static final BxAttributes SCRIPT_DESCRIPTOR_URL = new BxAttributes("SCRIPT_DESCRIPTOR_URL");
	public static final BxAttributes REPLY_TO_ID = new BxAttributes("REPLY_TO_ID");
	public static final BxAttributes FAULTED = new BxAttributes("FAULTED");
	public static final BxAttributes FAULT = new BxAttributes("FAULT");
	public static final BxAttributes BW_WIRE = new BxAttributes("BW_WIRE");

	private final String name;

	private BxAttributes(String name) {
		this.name = name;
	}

	public Object getValue(PmContext context, PmObject target) {
		PmAttribute attribute = target.getAttribute(name);
		return attribute == null ? null : attribute.getValue();
	}

	public String getStringValue(PmContext context, PmObject target) {
		return (String) getValue(context, target);
	}

	public boolean getBooleanValue(PmContext context, PmObject target) {
		return Boolean.TRUE.equals(getValue(context, target));
	}

	public void setValue(PmObject target, Object value) {
		target.setAttribute(new PmAttribute(name, null, value));
	}
}
