// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.bx.api;

import java.io.IOException;

import org.eclipse.emf.ecore.EObject;

// The processes of this stand-in hold no CDS (EMF) data, so it refuses to convert any.
public class BxCDSSerializer {

	public String serialize(EObject object) throws IOException {
		throw new IOException("CDS data is not supported by this engine stand-in");
	}

	public Object deserialize(String text) throws IOException {
		throw new IOException("CDS data is not supported by this engine stand-in");
	}
}
