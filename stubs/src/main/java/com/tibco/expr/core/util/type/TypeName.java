// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.expr.core.util.type;

public class TypeName<T> {

	private final T space;
	private final String localName;

	public TypeName(T space, String localName) {
		this.space = space;
		this.localName = localName;
	}

	public T getSpace() {
		return space;
	}

	public String getLocalName() {
		return localName;
	}
}
