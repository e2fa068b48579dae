package com.calvodex.o365.server.jobs;

/**
 * A background job a technician started from the Office 365 module (RestAPI/WC/Jobs).
 */
public class Job {

	private final Long jobId;
	private final Long userId;

	public Job(Long jobId, Long userId) {
		this.jobId = jobId;
		this.userId = userId;
	}

	/**
	 * The technician who started the job; null when the job is not known.
	 */
	public Long getUserId() {
		return userId;
	}
}
