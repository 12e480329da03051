// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.pvm.api;

import com.tibco.pvm.api.session.PmContext;

import java.util.ArrayList;
import java.util.List;

// A deployed process: its root task ("Root Task"), every task below it, and the links between tasks.
public class PmProcessDefinition extends PmObject {

	private final PmId id;
	private final String name;
	private final PmModule module;
	private PmTask rootTask;
	private final List<PmTask> tasks = new ArrayList<PmTask>();
	private final List<PmLink> links = new ArrayList<PmLink>();

	public PmProcessDefinition(String uri, String name, PmModule module) {
		this.id = new PmId(uri);
		this.name = name;
		this.module = module;
	}

	public PmId getId() {
		return id;
	}

	public String getName(PmContext context) {
		return name;
	}

	public PmModule getModule(PmContext context) {
		return module;
	}

	public PmTask getRootTask(PmContext context) {
		return rootTask;
	}

	public List<PmTask> getTasks(PmContext context, Object filter) {
		return new ArrayList<PmTask>(tasks);
	}

	public List<PmLink> getLinks(PmContext context, Object filter) {
		return new ArrayList<PmLink>(links);
	}

	public void addTask(PmTask task) {
		if (task.getParent(null) == null) {
			rootTask = task;
		}
		tasks.add(task);
	}

	public void addLink(PmLink link) {
		links.add(link);
	}
}
