/*
 * Callback that passes on a JSON array of new jobs and a sync type.
 */
package com.priverix.pololink.interfaces;

import org.json.JSONArray;

public interface Flow {

	public void continueNext(JSONArray newJobs, Integer syncType);	
}
