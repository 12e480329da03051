/*
 * Holds one assertion outcome for one process instance and activity. All fields are final and set
 * once from the constructor.
 */
package com.tibco.bx.debug.model.test;

/**
 * The outcome of one assertion in one process instance.
 */
public class AssertionResult {

	private final String instanceId;

	private final String processName;

	private final String activityName;

	/**
	 * Taken from the constructor's assertionStatus parameter; the text is stored as given.
	 */
	private final String status;

	private final String message;

	public AssertionResult(String instanceId, String processName, String activityName,
			String assertionStatus, String message) {
		this.instanceId = instanceId;
		this.processName = processName;
		this.activityName = activityName;
		this.status = assertionStatus;
		this.message = message;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public String getProcessName() {
		return processName;
	}

	public String getActivityName() {
		return activityName;
	}

	public String getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}
}
