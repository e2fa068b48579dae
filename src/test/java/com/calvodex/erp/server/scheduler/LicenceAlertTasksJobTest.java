package com.calvodex.erp.server.scheduler;

import static org.junit.Assert.assertEquals;

import com.adventnet.taskengine.TaskContext;
import com.calvodex.erp.server.util.CommonUtil;
import org.junit.Test;

/** Job 14: the licence tasks. The install here is unlicensed (free edition). */
public class LicenceAlertTasksJobTest {

	/** The weekly task re-reads whether the licence includes auditing; a free licence does not. */
	@Test
	public void weeklyTaskWithdrawsAuditingFromAFreeLicence() throws Exception {
		String before = CommonUtil.getSymParameter("IS_AUDIT_ENABLED_LICENSE");
		try {
			CommonUtil.updateSymParameter("IS_AUDIT_ENABLED_LICENSE", "true");
			new WeeklySchedulerTask().executeTask(new TaskContext(1L, 1L, 1L, System.currentTimeMillis()));
			assertEquals("false", CommonUtil.getSymParameter("IS_AUDIT_ENABLED_LICENSE"));
		} finally {
			if (before != null) CommonUtil.updateSymParameter("IS_AUDIT_ENABLED_LICENSE", before);
		}
	}
}
