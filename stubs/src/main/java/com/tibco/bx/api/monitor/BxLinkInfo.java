// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.bx.api.monitor;

// A link that a job (process instance) took.
public class BxLinkInfo {

	private final String internalId;
	private final String name;
	private final String nextName;
	private final String priorStep;
	private final String nextStep;

	public BxLinkInfo(String internalId, String name, String nextName, String priorStep, String nextStep) {
		this.internalId = internalId;
		this.name = name;
		this.nextName = nextName;
		this.priorStep = priorStep;
		this.nextStep = nextStep;
	}

	public String getInternalId() {
		return internalId;
	}

	public String getName() {
		return name;
	}

	public String getNextName() {
		return nextName;
	}

	public String getPriorStep() {
		return priorStep;
	}

	public String getNextStep() {
		return nextStep;
	}
}
