/*
 * Builds a track id from the URI of the task's process instance, a colon, and the task's EMF id;
 * for example, URI U and EMF id E give "U:E".
 */
package com.tibco.bx.debug;

import com.tibco.bx.core.behaviors.BxAttributes;
import com.tibco.pvm.api.PmTask;
import com.tibco.pvm.api.session.PmContext;

/**
 * A track id names where a task runs: its process instance and its EMF id.
 */
public class TrackIdGenerator {

	public static String getTrackId(PmTask task, PmContext context) {
		return task.getProcess(context).getId().getURI(context) + ":" + BxAttributes.EMF_ID.getValue(context, task);
	}
}
