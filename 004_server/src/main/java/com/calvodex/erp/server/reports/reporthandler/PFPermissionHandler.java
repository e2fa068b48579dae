/*
 * Gathers public folder permission data for one organization by running the listener class
 * configured on the report, but only when the organization has rows in PublicFolderProperties.
 * Credentials and the organization id go to the listener's constructor as Properties, and the
 * method blocks until the listener completes. No generation or status updater is recorded.
 */
package com.calvodex.erp.server.reports.reporthandler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.erp.server.model.NativeListener;
import com.calvodex.erp.server.reports.ReportAPI;
import com.calvodex.erp.server.scheduler.util.ScheduleUtil;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.Hashtable;
import java.util.Properties;

import org.json.JSONObject;

public class PFPermissionHandler extends ReportHandler
{

	@Override
	public boolean gatherReportData(Long reportId, Long orgId)
	{
		try
		{
			EmpUtil.emplog(2,"PFAdminPermissionHandler - gatherReportData() Begins...");
			if(checkIfPublicFoldersExist(orgId)){//gather only if public folders are available; success is reported either way
				Properties prop = new Properties();
				NativeListener listener= null;
				Hashtable<String, String> credentialMap = ScheduleUtil.getOrganizationCredentialsMap(orgId);
				String userName = credentialMap.get("userName");
				String passWord = null;
				if (userName != null) {
					prop.put("USERNAME", userName);
					// Properties rejects null values, so a user name without a stored password, or
					// a missing domain name on the next put, throws NullPointerException, which
					// the catch turns into false.
					prop.put("PASSWORD", credentialMap.get("password"));
				}

				prop.put("DOMAINNAME", credentialMap.get("domainName"));
				// ORGID is stored as a Long, not a String, so the listener must read it with get,
				// because getProperty returns null for non-String values.
				prop.put("ORGID", orgId);

				DataObject dataObject                    = ReportAPI.getReportDataObject(reportId);
				Row row                           = dataObject.getFirstRow("Reports");
				String listenerClass              = (String) row.get("LISTENER");

				EmpUtil.emplog(2,"PFPermissionHandler - gatherReportData() " +listenerClass+ " Starts" );
				listener                                 = (NativeListener) Class.forName(listenerClass.trim()).getConstructor(new Class[] { Properties.class }).newInstance(prop);

				while (!listener.isCompleted()) {
					Thread.sleep(100);
				}
				EmpUtil.emplog(2,"PFPermissionHandler - gatherReportData() " +listenerClass+ " Ends" );

			}
			EmpUtil.emplog(2,"PFPermissionHandler - gatherReportData() Ends");
			
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		EmpUtil.emplog(2,"PFPermissionHandler - gatherReportData() Ends...");

		return true;
	}

	@Override
	public JSONObject triggerDataListeners(Long reportId, Long orgId, Long loginId)
	{
		return null;
	}
	
	private boolean checkIfPublicFoldersExist(Long orgID) {
		Criteria orgCrit=new Criteria(Column.getColumn("PublicFolderProperties", "ORG_ID"),orgID,QueryConstants.EQUAL);
		int count=CommonUtil.getCount("PublicFolderProperties", orgCrit);
		// Any count above zero means the organization has public folders, while zero skips the
		// gather.
		if(count>0){
			return true;
		}else{
			return false;
		}
	}
}
