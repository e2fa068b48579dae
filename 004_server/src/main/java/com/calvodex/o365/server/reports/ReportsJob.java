package com.calvodex.o365.server.reports;

import java.util.List;

/**
 * A running generation of one or more Office 365 reports for a tenant, as handed out to callers
 * that wait for the reports to finish.
 */
public class ReportsJob {

	private final List<Long> reportIds;
	private final Long accountId;
	private final Long userId;

	public ReportsJob(List<Long> reportIds, Long accountId, Long userId) {
		this.reportIds = reportIds;
		this.accountId = accountId;
		this.userId = userId;
	}

	public List<Long> getReportIds() {
		return reportIds;
	}

	public Long getAccountId() {
		return accountId;
	}

	public Long getUserId() {
		return userId;
	}
}
