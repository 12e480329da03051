/*
 * Lets an engine attribute through only when its data type is non-null; an attribute without a
 * data type is rejected.
 */
package com.tibco.bx.debug;

import com.tibco.pvm.api.util.attr.PmAttribute;
import com.tibco.pvm.api.util.attr.PmAttributeFilter;

/**
 * Keeps the data variables: the attributes that have a data type.
 */
public class AttributeFilter implements PmAttributeFilter {

	public boolean accept(PmAttribute attribute) {
		return attribute.getDataType() != null;
	}
}
