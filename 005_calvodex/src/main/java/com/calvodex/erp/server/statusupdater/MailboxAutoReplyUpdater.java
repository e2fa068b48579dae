/*
 * Turns mailbox auto-reply records into a five-column localized preview table. updateStatus keeps
 * the first 25 records for display and counts every call, so getCount can exceed the number of
 * rows returned. getColumnList and getRowDetails list the same five fields in the same order:
 * state, start time, end time, audience and identity. Each cell is escaped for script and then
 * HTML before going into a JSON object.
 */
package com.calvodex.erp.server.statusupdater;

import com.calvodex.erp.server.gathering.MailboxAutoReply;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class MailboxAutoReplyUpdater implements StatusUpdater {

	private boolean isCompleted;
	/**
	 * Capped at 25 objects. Each one is cast to MailboxAutoReply when the rows are built.
	 */
	private ArrayList objectList=null;
	private long count=0;
	private long orgId = 0l;
	
	public MailboxAutoReplyUpdater(Long orgId) {
		super();
		this.orgId = orgId;
		objectList = new ArrayList();
		isCompleted = true;
	}

	
	@Override
	public void updateStatus(Object obj) {
		// For example, 60 calls store 25 records and leave a count of 60.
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
				// A wrong object type throws here. The rows built before it are still returned.
				MailboxAutoReply obj = (MailboxAutoReply)objectList.get(index);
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
	
	private JSONArray getRowDetails(MailboxAutoReply mb) {
		JSONArray row = new JSONArray();
		try {
			 
			// Identity comes last, so this order must stay in step with the heading list.
			String[] values= {
						CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getAutoReplyState())),
						CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getStartTime())),
						CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getEndTime())),
						CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getExternalAudience())),
						CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getIdentity())),
					};
			
			for (int i = 0; i < values.length; i++) {
				JSONObject obj = new JSONObject();
				// A null value is shown as "-".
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
			// If any heading key is missing, no headings are added and an empty column list is
			// returned.
			ResourceBundle rb = ResourceBundleMgr.getInstance().getBundle();
			String[] columns = {
					rb.getString("erp.report.common.column_heading_text_autoreplystate"),
					rb.getString("erp.report.common.column_heading_text_autoreplystarttime"),
					rb.getString("erp.report.common.column_heading_text_autoreplyendtime"),
					rb.getString("erp.report.common.column_heading_text_autoreplyaudience"),
					rb.getString("erp.report.common.column_heading_text_autoreplyidentity"),
					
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
