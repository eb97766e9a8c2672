package com.priverix.pololink.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Everything the app keeps between runs: the agent's jobs with their reports. Repository writes it
 * with Java serialization.
 */
public class Storage implements Serializable {

	private static final long serialVersionUID = 1L;
	private List<JobDetails> jobs = new ArrayList<JobDetails>();

	public List<JobDetails> getJobs() {
		return jobs;
	}
}
