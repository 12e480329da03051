// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.pvm.api;

import com.tibco.pvm.api.session.PmContext;

import java.util.ArrayList;
import java.util.List;

public class PmModule extends PmObject {

	private final String name;
	private final String version;
	private final List<PmProcessDefinition> definitions = new ArrayList<PmProcessDefinition>();

	public PmModule(String name, String version) {
		this.name = name;
		this.version = version;
	}

	public String getName(PmContext context) {
		return name;
	}

	public String getVersion() {
		return version;
	}

	public List<PmProcessDefinition> getDefinitions(PmContext context) {
		return definitions;
	}
}
