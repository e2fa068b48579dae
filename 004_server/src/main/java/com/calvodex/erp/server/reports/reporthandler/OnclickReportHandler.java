/*
 * Gathers a report by running the listener class named in the report's own Reports row, and blocks
 * until that listener finishes. It reads the organization's credentials and packs them, with the
 * current GMT time, into Properties for the listener's constructor. No generation or status
 * updater is recorded here.
 */
package com.calvodex.erp.server.reports.reporthandler;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.EmpUtil;
import com.calvodex.erp.server.util.TimeUtil;

import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONObject;

public class OnclickReportHandler extends ReportHandler
{

	@Override
	public boolean gatherReportData(Long reportId, Long orgId)
	{
		try
		{
			EmpUtil.emplog(2,"gatherReportData: OnclickReportHandler gathering Starts");

			Properties prop = new Properties();
			NativeListener listener = null;
			Hashtable<String, String> credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
			String userName = credentialMap.get("userName");
			String passWord = null;
			if (userName != null) {
				passWord = credentialMap.get("password");
			}
			String domainName = (String) credentialMap.get("domainName");

			EmpUtil.emplog(2, "gatherReportData:OnclickReportHandler  Gathering respective Listener Starts");
			String currentDateTime = TimeUtil.getCurrentGMTDateTime();

			Properties properties = new Properties();

			// Properties rejects null values. A missing password or domain name is left out
			// of the properties.
			if (userName != null) {
				properties.put("USERNAME", userName);
				if (passWord != null) {
					properties.put("PASSWORD", passWord);
				}
			}

			if (domainName != null) {
				properties.put("DOMAINNAME", domainName);
			}
			properties.put("CURRENTDATETIME", currentDateTime);

			DataObject dataObject                    = ReportAPI.getReportDataObject(reportId);
			Row row                           = dataObject.getFirstRow("Reports");
			// The LISTENER column of the first Reports row must hold the fully qualified name of a
			// NativeListener that has a public constructor taking one Properties. The name is
			// trimmed before the class is loaded.
			String listenerClass              = (String) row.get("LISTENER");

			EmpUtil.emplog(2,"OnclickReportHandler - gatherReportData() " +listenerClass+ " Starts" );
			listener                    = (NativeListener) Class.forName(listenerClass.trim()).getConstructor(new Class[] { Properties.class }).newInstance(properties);

			// Nothing else is called on the listener, so this loop only polls isCompleted every
			// 100 ms until it turns true.
			while (!listener.isCompleted())
				Thread.sleep(100);
			EmpUtil.emplog(2, "gatherReportData:OnclickReportHandler  gathering Ends");

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return true;
	}

	@Override
	public JSONObject triggerDataListeners(Long reportId, Long orgId, Long loginId)
	{
		// Returns null, since this handler has no non-blocking start.
		return null;
	}

}
