// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.pvm.api.util.attr;

// A named value of an engine object; data variables have a data type, the engine's own attributes none.
public class PmAttribute {

	private final String name;
	private final PmDataType dataType;
	private volatile Object value;

	public PmAttribute(String name, PmDataType dataType, Object value) {
		this.name = name;
		this.dataType = dataType;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public PmDataType getDataType() {
		return dataType;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}
}
