/*
 * Builds a three-column localized preview of O365 mailboxes listing name, server name and a size
 * figure. updateStatus holds the first 25 mailboxes for display and counts every call, so getCount
 * can be larger than the number of rows. Text cells are escaped for script and then HTML, while
 * the size is written as a plain decimal string. Headings and cells are built in the same order.
 */
package com.calvodex.erp.server.statusupdater;

import com.calvodex.erp.server.gathering.O365Mailbox;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class O365MBXSizeReportUpdater implements StatusUpdater {
		
	private boolean isCompleted;
	/**
	 * Holds at most 25 objects. getRowLists casts each one to O365Mailbox.
	 */
	private ArrayList objectList=null;
	private long count=0;
	/**
	 * Read from REPORT_NAME in the constructor. No method in this class reads it.
	 */
	private String reportName = null;

	public O365MBXSizeReportUpdater(Properties prop) {
		super();
		this.reportName = (String)prop.get("REPORT_NAME");
		objectList = new ArrayList();
		isCompleted = true;
	}


	@Override
	public void updateStatus(Object obj) {
		// For example, 50 calls keep 25 mailboxes and a count of 50.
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
			// The third heading comes from a monitor key, not a report key, and labels the size
			// cell.
			String[] columns = {
					rb.getString("erp.report.common.column_heading_text_mailbox"),
					rb.getString("erp.report.common.column_heading_text_server_name"),
					rb.getString("erp.monitor.AUDRuleVariables.variable_display_name.Size")
				};						
			
			for (int i = 0; i < columns.length; i++) {
				JSONObject obj = new JSONObject();
				obj.put("DISPLAYNAME", columns[i]);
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
				// A wrong object type throws here. Rows built before it are still returned.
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
		// The size is formatted with Long.toString, so that cell holds only an optional sign and
		// digits and is not escaped.
		String[] values= {
					CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getDisplayName())),
					CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getServerName())),					
					Long.toString(mb.getArchSize()),					
				};
		for (int i = 0; i < values.length; i++) {
			JSONObject obj = new JSONObject();
			// A null text cell is shown as "-".
			obj.put("name", values[i] != null ? values[i] : "-");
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
