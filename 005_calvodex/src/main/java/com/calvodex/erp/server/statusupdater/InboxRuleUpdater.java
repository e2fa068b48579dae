/*
 * Gathers inbox rule records and presents them as a three-column localized preview table.
 * updateStatus stores only the first 25 objects but counts them all, so the rows shown can be
 * fewer than the count reported. Headings and cells are built in matching order, with cells
 * escaped for script and HTML before being wrapped as JSON.
 */
package com.calvodex.erp.server.statusupdater;

import com.calvodex.erp.server.gathering.InboxRule;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class InboxRuleUpdater implements StatusUpdater {

	private boolean isCompleted;
	/**
	 * Holds at most 25 objects. getRowLists expects each one to be an InboxRule.
	 */
	private ArrayList objectList=null;
	private long count=0;
	private long orgId = 0l;
	
	public InboxRuleUpdater(Long orgId) {
		super();
		this.orgId = orgId;
		objectList = new ArrayList();
		isCompleted = true;
	}

	
	@Override
	public void updateStatus(Object obj) {
		// Once the list holds 25 objects, further ones are only counted. For example, 30 calls
		// give 25 rows and a count of 30.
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
	public JSONArray getRowLists() {
		JSONArray rowDetails = new JSONArray();
		try {
			for(int index=0;index<objectList.size();index++) {
				// A non-InboxRule object throws here. The rows already built are still returned.
				InboxRule obj = (InboxRule)objectList.get(index);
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
	
	private JSONArray getRowDetails(InboxRule mb) {
		JSONArray row = new JSONArray();
		try {
					 
			// The cells are display name, forward target and redirect target, matching the three
			// headings.
			String[] values= {
						CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getDisplayName())),
						CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getForwardTo())),
						CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getRedirectTo())),
					};
			
			for (int i = 0; i < values.length; i++) {
				JSONObject obj = new JSONObject();
				// A null cell value is shown as "-".
				obj.put("name", values[i] != null ? values[i] : "-");
				row.put(obj);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return row;
	}

	@Override
	public JSONArray getColumnList() {
		JSONArray columnList = new JSONArray();
		try {
			// A missing heading key throws before any heading is added, leaving the column list
			// empty.
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			String[] columns = {
					rb.getString("erp.report.common.column_heading_text_mailbox"),
					rb.getString("erp.report.mailboxes.mailboxWithForwardTo.column_heading_text_forward_to"),
					rb.getString("erp.report.mailboxes.mailboxInboxRules.column_heading_text_redirect_to")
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
	public boolean isCompleted() {
		
		return isCompleted;
	}
}
