// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.pvm.api.util.attr;

import com.tibco.expr.core.util.type.TypeName;

public class PmDataType {

	private final TypeName<String> typeName;

	public PmDataType(TypeName<String> typeName) {
		this.typeName = typeName;
	}

	public TypeName<String> getTypeName() {
		return typeName;
	}
}
