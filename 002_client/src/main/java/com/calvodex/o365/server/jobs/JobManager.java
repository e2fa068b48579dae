package com.calvodex.o365.server.jobs;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The jobs running in this server, by id.
 */
public class JobManager {

	private static final JobManager INSTANCE = new JobManager();
	private final ConcurrentHashMap<Long, Job> jobs = new ConcurrentHashMap<Long, Job>();

	private JobManager() {
	}

	public static JobManager getInstance() {
		return INSTANCE;
	}

	/**
	 * The job with this id. An unknown id gives a job that belongs to no one, so only the default
	 * admin passes the owner check.
	 */
	public Job getJob(Long jobId) {
		Job job = jobs.get(jobId);
		return job != null ? job : new Job(jobId, null);
	}
}
