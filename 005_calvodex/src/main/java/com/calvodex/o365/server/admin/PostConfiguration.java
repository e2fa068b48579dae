/*
 * Starts the first data load for an Office 365 account on a background thread. The constructor
 * adds the session user's id and the stored account id to the account JSON, updates the account's
 * domains, and then starts the thread. run executes a fixed list of reports and then, unless the
 * account is being refreshed, updates the dashboard. Both the ids and the domain update are done
 * on the caller's thread, before the thread starts.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.dashboard.DashboardHandler;
import com.calvodex.o365.server.reports.handler.ReportHandler;

import java.util.logging.Logger;

import org.json.JSONObject;

public class PostConfiguration extends Thread {

	private static Logger logger = Logger.getLogger("PostConfiguration");

	JSONObject account = null;

	public PostConfiguration(JSONObject accountDetails) throws Exception {
		Long userId = AuthUtil.getUserCredential().getUserId();
		// Null when no O365AccountConfiguration row matches; org.json's put then drops the key,
		// and initDB's getLong fails and is only printed.
		Long accntId = getAccountId(accountDetails);
		accountDetails.put("USER_ID", userId);
		accountDetails.put("O365_ACCOUNT_ID", accntId);
		account = accountDetails;
		Office365Handler.updateDomains(accountDetails);
		// account is assigned before start, so run sees the JSON with both ids already added.
		this.start();


	}

	public static void initDB( JSONObject accountDetails ){


		String reportNames[] = new String[] {"O365_MAILBOXES", "LICENSE_DETAILS","MOBILE_DEVICES", "ALL_USERS",
				"ALL_GROUPS", "DYNAMIC_DISTRIBUTION_GROUPS","EXCHANGE_USERS","EX_RECIPIENTS"  };
		try {
			Long userId = accountDetails.getLong("USER_ID");
			Long accntId = accountDetails.getLong("O365_ACCOUNT_ID");
			// Reports run one after another with IS_GRAPH false. An exception in any report skips
			// the remaining reports and the dashboard update.
			for(int i=0; i<reportNames.length; i++) {
				JSONObject props = new JSONObject();
				Long reportId = ReportHandler.getReportId(reportNames[i]);
				props.put("REPORT_ID", reportId);
				props.put("USER_ID", userId);
				props.put("O365_ACCOUNT_ID", accntId);
				props.put("IS_GRAPH", false);
				ReportHandler.executeReport(props);
			}
			// The dashboard is updated unless IS_REFRESH_ACCOUNT is present and true; a missing
			// key and false both lead to the update.
			if(!accountDetails.has("IS_REFRESH_ACCOUNT") || (accountDetails.has("IS_REFRESH_ACCOUNT") && (!accountDetails.getBoolean("IS_REFRESH_ACCOUNT"))))
				DashboardHandler.updateDashboard(userId, accntId);

		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public static Long getAccountId( JSONObject accountDetails) {

		Long accountId=null;
		try{
			// Matches ACCOUNT_NAME exactly and takes the first matching row's id; a lookup error
			// is printed and gives null.
			Criteria crit=new Criteria(Column.getColumn("O365AccountConfiguration", "ACCOUNT_NAME"), accountDetails.get("ACCOUNT_NAME"), QueryConstants.EQUAL);
			DataObject obj=CommonUtil.getPersistence().get("O365AccountConfiguration", crit);
			if(!obj.isEmpty()){
				Row r=obj.getFirstRow("O365AccountConfiguration");
				accountId=(Long)r.get("O365_ACCOUNT_ID");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return accountId;
	}

	@Override
	public void run() {
		initDB(account);
	}


}
