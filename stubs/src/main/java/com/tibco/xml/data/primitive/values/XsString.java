// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.xml.data.primitive.values;

public class XsString {

	private final String value;

	public XsString(String value) {
		this.value = value;
	}

	public String castAsString() {
		return value;
	}
}
