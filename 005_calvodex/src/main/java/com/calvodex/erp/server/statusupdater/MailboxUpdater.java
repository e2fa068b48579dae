/*
 * Builds a five-column localized preview of mailboxes, showing name, email address, last logon
 * user, last logon time and server. updateStatus keeps the first 25 mailboxes but counts them all.
 * When rows are rendered, each mailbox's server ID is turned into a server name through an
 * ID-to-name map fetched for this updater's orgId. Every cell is escaped for script and then HTML,
 * and a null cell becomes "-".
 */
package com.calvodex.erp.server.statusupdater;

import com.calvodex.erp.server.gathering.Mailbox;
import com.calvodex.erp.server.i18n.ResourceBundleMgr;
import com.calvodex.erp.server.util.CommonUtil;
import com.calvodex.erp.server.util.EmpUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.ResourceBundle;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Mailbox status Updater 
 */

public class MailboxUpdater implements StatusUpdater {

	private boolean isCompleted;
	private ArrayList objectList=null;
	private long count=0;
	/**
	 * Selects which organisation's server ID-to-name map is used when rows are built. A null
	 * constructor argument cannot be unboxed into this field and throws.
	 */
	private long orgId = 0l;
	
	public MailboxUpdater(Long orgId) {
		super();
		this.orgId = orgId;
		objectList = new ArrayList();
		isCompleted = true;
	}

	
	@Override
	public void updateStatus(Object obj) {
		// Only the first 25 mailboxes are kept. For example, 100 calls give 25 rows and a count of
		// 100.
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
			// The order of these five headings matches the cells built in getRowDetails.
			String[] columns = {
					rb.getString("erp.report.common.column_heading_text_mailbox"),
					rb.getString("erp.report.common.column_heading_text_email"),
					rb.getString("erp.report.common.column_heading_text_last_logon_user"),
					rb.getString("erp.report.common.column_heading_text_last_logon_time"),
					rb.getString("erp.report.common.column_heading_text_server_name")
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
				// A non-Mailbox object throws here, but the rows already built are kept.
				Mailbox obj = (Mailbox)objectList.get(index);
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
	
	private JSONArray getRowDetails(Mailbox mb) {
		JSONArray row = new JSONArray();
		try {			
			// The server cell stays "-" when the mailbox has no server ID.
			String serverValue = "-";
			if(mb.getServerID() != null) {
				Long value = mb.getServerID();
				// The map is fetched again for every row, using this updater's orgId.
				Map<Long, String> idNameMap = EmpUtil.getInstance().getExchangeObjMaps(orgId).getServersIDNameMap();
				// If the map is null, the cell is "-". An ID that is not in the map gives null,
				// which the loop below shows as "-" if escaping passes the null through.
				serverValue = (idNameMap != null)?(idNameMap.get(value)):"-";
			}	
			String[] values= {
						CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getDisplayName())),
						CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getMail())),
						CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getMailboxLastLogonUser())),
						CommonUtil.htmlEscape(CommonUtil.scriptEscape(mb.getMailboxLastLogonTime())),
						CommonUtil.htmlEscape(CommonUtil.scriptEscape(serverValue)),						
					};
			
			for (int i = 0; i < values.length; i++) {
				JSONObject obj = new JSONObject();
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
