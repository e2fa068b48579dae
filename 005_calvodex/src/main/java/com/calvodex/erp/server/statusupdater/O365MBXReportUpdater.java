package com.calvodex.erp.server.statusupdater;

import com.calvodex.erp.server.gathering.O365Mailbox;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds a localized preview table of O365 mailboxes whose columns depend on the report name taken
 * from the constructor's properties. Mailbox and server columns are always present. "O365 Mailbox
 * Enabled Users" adds an email column, and "O365 Inactive Mailboxes" adds a last logon time
 * column. getColumnList and getRowDetails test the same names in the same order, so headings and
 * cells stay aligned. updateStatus keeps the first 25 mailboxes while counting them all.
 */
public class O365MBXReportUpdater implements StatusUpdater {

	private boolean isCompleted;
	private ArrayList objectList=null;
	private long count=0;
	/**
	 * Compared without regard to case to choose the optional third column. Any other name gives a
	 * two-column table.
	 */
	private String reportName = null;

	public O365MBXReportUpdater(Properties prop) {
		super();
		// Reads REPORT_NAME from the properties. If it is absent, reportName is null, and both
		// later equalsIgnoreCase calls throw into their catch blocks.
		this.reportName = (String)prop.get("REPORT_NAME");
		objectList = new ArrayList();
		isCompleted = true;
	}


	@Override
	public void updateStatus(Object obj) {
		// Stores at most 25 mailboxes. For example, 26 calls keep 25 and count 26.
		if(objectList.size() < 25) {
			objectList.add(obj);
		}
		count++;
	}

	@Override
	public void setIsCompleted(boolean flag) {
		isCompleted = flag;

	}

	@Override
	public JSONArray getColumnList() {
		JSONArray columnList = new JSONArray();
		try {
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			ArrayList list = new ArrayList();
			list.add(rb.getString("erp.report.common.column_heading_text_mailbox"));
			list.add(rb.getString("erp.report.common.column_heading_text_server_name"));

			// The two names differ, so at most one extra column is added. For "O365 Inactive
			// Mailboxes" the headings are mailbox, server name and last logon time.
			if(reportName.equalsIgnoreCase("O365 Mailbox Enabled Users")) {
				list.add(rb.getString("erp.report.common.column_heading_text_email"));
			}
			if(reportName.equalsIgnoreCase("O365 Inactive Mailboxes")) {
				list.add(rb.getString("erp.report.common.column_heading_text_last_logon_time"));
			}

			for (int i = 0; i < list.size(); i++) {
				JSONObject obj = new JSONObject();
				obj.put("DISPLAYNAME", list.get(i));
				columnList.put(obj);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return columnList;
	}

	@Override
	public JSONArray getRowLists() {
		JSONArray rowDetails = new JSONArray();
		try {
			for(int index=0;index<objectList.size();index++) {
				// Each stored object must be an O365Mailbox, otherwise the remaining rows are
				// skipped.
				O365Mailbox obj = (O365Mailbox)objectList.get(index);
				rowDetails.put(getRowDetails(obj));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rowDetails;
	}

	@Override
	public Long getCount() {
		return new Long(count);
	}

	private JSONArray getRowDetails(O365Mailbox mb) {
		JSONArray row = new JSONArray();
		try {
			ArrayList values = new ArrayList();
			values.add(CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getDisplayName())));
			values.add(CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getServerName())));
			// These conditions repeat the ones in getColumnList so that cell i lines up with
			// heading i.
			if(reportName.equalsIgnoreCase("O365 Mailbox Enabled Users")) {
				values.add(CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getMail())));
			}
			if(reportName.equalsIgnoreCase("O365 Inactive Mailboxes")) {
				values.add(CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getMailboxLastLogonTime())));
			}
			for (int i = 0; i < values.size(); i++) {
				JSONObject obj = new JSONObject();
				// A null cell value is shown as "-".
				obj.put("name", values.get(i) != null ? values.get(i) : "-");
				row.put(obj);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return row;
	}

	@Override
	public boolean isCompleted() {

		return isCompleted;
	}


}
