/*
 * Starts sync-device gathering for one organization. It reads the organization's global catalog
 * and credential id, loads the matching domain credentials and constructs a
 * SyncDevicePowerShellListener with them. On-click requests are passed to
 * ReportController.generateReport.
 */
package com.calvodex.erp.server.reports.reporthandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.datalisteners.SyncDevicePowerShellListener;
import com.calvodex.erp.server.gathering.DefaultGatheringUtil;
import com.calvodex.erp.server.statusupdater.ReportController;
import com.calvodex.erp.server.statusupdater.SyncDeviceUpdater;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.Properties;

import org.json.JSONObject;

public class SyncDeviceHandler extends ReportHandler {

	@Override
	public boolean gatherReportData(Long reportId, Long orgId) {
		boolean retVal = false;
		try {
			// The generation is opened with fixed values 1 and 1L rather than the given reportId.
			// It is opened before the organization lookup, so it exists even when the organization
			// is missing.
			Long generationId = ReportController.addReportGenerationDetails(1, 0L, "Scheduled Scheduler Sync Device Listener", 1L);
			Criteria crit = new Criteria(Column.getColumn("Organizations", "ORG_ID"), orgId, QueryConstants.EQUAL);
			DataObject dataObject = CommonUtil.getPersistence().get("Organizations",crit);
			// The method returns false when no Organizations row matches orgId or when any step
			// throws.
			if (!dataObject.isEmpty()) {
				Row orgRow = dataObject.getRow("Organizations");
				String gc = (String) orgRow.get("GLOBAL_CATALOG");
				SyncDeviceUpdater syncDeviceUpdater = new SyncDeviceUpdater();
				Properties domainCred = DefaultGatheringUtil.getDomainCredentials((Long) orgRow.get("CREDENTIAL_ID"));
				@SuppressWarnings("unused")
				SyncDevicePowerShellListener syncDeviceListener = new SyncDevicePowerShellListener(gc,domainCred, orgId.longValue());
				retVal = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retVal;
	}

	@SuppressWarnings("unchecked")
	@Override
	public JSONObject triggerDataListeners(Long reportId, Long orgId, Long loginId) {
		JSONObject json = new JSONObject();
		try {
			// ReportController creates the generation and returns its id to the caller.
			Long generationId = ReportController.getInstance().generateReport(reportId.intValue(), orgId, loginId);
			json.put("generationId", generationId);
			json.put("isReportRunning", true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

}
