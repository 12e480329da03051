// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.pvm.api.session;

import com.tibco.bx.api.BxSystem;
import com.tibco.pvm.api.PmModule;
import com.tibco.pvm.api.PmObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// The session of one system: it finds every engine object by its id URI and lists the modules;
// it is its own object finder, session and module manager.
public class PmContext {

	private final BxSystem system;
	private final Map<String, PmObject> objects = new ConcurrentHashMap<String, PmObject>();

	public PmContext(BxSystem system) {
		this.system = system;
	}

	public BxSystem getSystem() {
		return system;
	}

	public PmContext getObjectFinder() {
		return this;
	}

	public PmContext getSession() {
		return this;
	}

	public PmContext getModuleManager() {
		return this;
	}

	public PmObject findObject(String id) {
		return id == null ? null : objects.get(id);
	}

	public List<PmModule> getModules(PmContext context) {
		return system.getModules();
	}

	public void register(String id, PmObject object) {
		objects.put(id, object);
	}
}
