// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.expr.script.emf.util;

import java.util.HashMap;
import java.util.Map;

// A script descriptor here lists, one per line, the process ids that have a script configuration.
public class ScriptDescriptorReader {

	public static Map<String, ScriptConfig> parseDescriptor(String contents) {
		Map<String, ScriptConfig> configs = new HashMap<String, ScriptConfig>();
		for (String line : contents.split("\\R")) {
			if (!line.isBlank()) {
				configs.put(line.trim(), new ScriptConfig());
			}
		}
		return configs;
	}
}
