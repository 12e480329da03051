// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.pvm.api;

import com.tibco.pvm.api.session.PmContext;
import com.tibco.pvm.api.util.attr.PmAttribute;
import com.tibco.pvm.api.util.attr.PmAttributeFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// Every engine object holds attributes; an instance reads the ones it lacks from its prototype.
public class PmObject {

	/** Accepts the data variables. */
	public static final PmAttributeFilter DATA = attribute -> attribute.getDataType() != null;

	private final List<PmAttribute> attributes = new CopyOnWriteArrayList<PmAttribute>();

	protected PmObject prototype;

	public PmAttribute getAttribute(String name) {
		for (PmAttribute attribute : attributes) {
			if (attribute.getName().equals(name)) {
				return attribute;
			}
		}
		return prototype == null ? null : prototype.getAttribute(name);
	}

	public void setAttribute(PmAttribute attribute) {
		attributes.removeIf(old -> old.getName().equals(attribute.getName()));
		attributes.add(attribute);
	}

	/** This object's own attributes that pass the filter, in a new list. */
	public List<PmAttribute> getAttributes(PmContext context, PmAttributeFilter filter) {
		List<PmAttribute> result = new ArrayList<PmAttribute>();
		for (PmAttribute attribute : attributes) {
			if (filter.accept(attribute)) {
				result.add(attribute);
			}
		}
		return result;
	}
}
